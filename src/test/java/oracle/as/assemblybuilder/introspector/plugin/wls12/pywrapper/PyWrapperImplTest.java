/*
 * Tests how PyWrapperImpl handles the class loader given to it and how it treats errors. The
 * wrapper is built with one loader, and the setup method initializes it and defines helper Python
 * functions. The tests then check three things. Initialize must give the loader to Jython's system
 * state. Exec, execFile and callFunction must put that loader on the thread as its context loader
 * only when asked, and restore the caller's loader afterwards. A failing call must run dumpStack
 * and rethrow the original PyException.
 */
package oracle.as.assemblybuilder.introspector.plugin.wls12.pywrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import oracle.as.assemblybuilder.introspector.plugin.wls12.rehydrator.PyWrapper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.python.core.Py;
import org.python.core.PyException;

public class PyWrapperImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Taken before any wrapper call, so assertions against it show that each swap was undone.
     */
    private final ClassLoader own = Thread.currentThread().getContextClassLoader();
    /**
     * An empty loader that delegates to the test's loader: it can still find Jython, yet it is a
     * distinct object that assertSame can tell apart.
     */
    private final ClassLoader loader = new URLClassLoader(new URL[0], getClass().getClassLoader());
    private final PyWrapper wrapper = new PyWrapperImpl();

    @Before
    public void initialize() throws Exception {
        wrapper.setClassLoader(loader);
        wrapper.initialize();
        // Defines dumpStack in the interpreter's namespace, so a call by the wrapper is visible
        // through the dumped flag. contextLoader reports the context loader as Python sees it.
        wrapper.exec("from java.lang import Thread\n"
                + "dumped = False\n"
                + "def dumpStack():\n    global dumped\n    dumped = True\n"
                + "def contextLoader():\n    return Thread.currentThread().getContextClassLoader()\n");
    }

    @Test
    public void initializeGivesTheLoaderAndExecSwapsItInOnlyWhenAsked() throws Exception {
        assertSame(loader, Py.getSystemState().getClassLoader());
        wrapper.exec("seen = contextLoader()", true);
        assertSame(loader, wrapper.getVariable("seen", ClassLoader.class));
        assertSame(own, Thread.currentThread().getContextClassLoader());
        wrapper.exec("seen = contextLoader()");
        assertSame(own, wrapper.getVariable("seen", ClassLoader.class));

        PyWrapper blind = new PyWrapperImpl();
        // With a null parent only bootstrap classes are reachable, so initialize cannot load
        // Jython classes.
        blind.setClassLoader(new URLClassLoader(new URL[0], null));
        assertThrows(ClassNotFoundException.class, blind::initialize);
        assertSame(own, Thread.currentThread().getContextClassLoader());
    }

    @Test
    public void execFileRunsTheScriptAndReappliesTheLoaderEvenWhenItThrows() throws Exception {
        wrapper.execFile(script("answer = 6 * 7\nseen = contextLoader()\n"));
        assertEquals(42, (int) wrapper.getVariable("answer", Integer.class));
        assertSame(loader, wrapper.getVariable("seen", ClassLoader.class));
        assertSame(own, Thread.currentThread().getContextClassLoader());

        // Clears the loader so that the check below proves execFile sets it again even though the
        // script raises.
        Py.getSystemState().setClassLoader(null);
        String failing = script("raise KeyError('missing')\n");
        assertThrows(PyException.class, () -> wrapper.execFile(failing));
        assertSame(loader, Py.getSystemState().getClassLoader());
    }

    @Test
    public void execRunsDumpStackAndRethrowsTheOriginalException() {
        PyException e = assertThrows(PyException.class, () -> wrapper.exec("{}['missing']", true));
        assertTrue(e.match(Py.KeyError));
        assertTrue(wrapper.getVariable("dumped", Boolean.class));
    }

    @Test
    public void callFunctionConvertsArgumentsAndResultAndRethrows() {
        wrapper.exec("def label(name, n):\n    return name + str(n + 1)\n"
                + "def broken():\n    raise ValueError('broken')\n");
        // "a" and 2 arrive as a Python str and int: n + 1 gives 3, so the Java result is the
        // String "a3".
        assertEquals("a3", wrapper.callFunction("label", "a", 2));
        assertSame(own, wrapper.callFunction("contextLoader"));
        assertSame(loader, wrapper.callFunction(true, "contextLoader"));
        assertSame(own, Thread.currentThread().getContextClassLoader());

        PyException e = assertThrows(PyException.class, () -> wrapper.callFunction(true, "broken"));
        assertTrue(e.match(Py.ValueError));
        assertTrue(wrapper.getVariable("dumped", Boolean.class));
    }

    /**
     * Returns the path of a new temporary file that holds the text.
     */
    private String script(String text) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file.getPath();
    }
}
