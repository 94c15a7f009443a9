/*
 * Runs scripts through an interactive Jython interpreter that is created by reflection from a
 * class name, using a configurable class loader. Callers can run script files, execute statements,
 * call script functions and read or write variables. initialize must run before the other methods
 * except setClassLoader, because they all use the interpreter it creates. When a method swaps the
 * thread's context class loader, it restores the previous one in a finally block.
 */
package oracle.as.assemblybuilder.introspector.plugin.wls12.pywrapper;

import oracle.as.assemblybuilder.introspector.plugin.wls12.rehydrator.PyWrapper;

import org.python.core.Py;
import org.python.core.PyFunction;
import org.python.core.PyObject;
import org.python.core.PySystemState;
import org.python.util.InteractiveInterpreter;

public class PyWrapperImpl implements PyWrapper {

    /**
     * Defaults to the loader of this class; it only affects interpreter creation if set before
     * initialize.
     */
    private ClassLoader classLoader = getClass().getClassLoader();

    private InteractiveInterpreter interpreter;

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public void initialize() throws Exception {
        ClassLoader saveClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
        try {
            // Replaces the global system state held by Py on each call, so its loader must be set
            // right after.
            Py.setSystemState(new PySystemState());
            Py.getSystemState().setClassLoader(classLoader);
            interpreter = (InteractiveInterpreter)Class.forName("weblogic.management.scripting.utils.WLSTInterpreter", true,
                    classLoader).newInstance();
        } finally {
            Thread.currentThread().setContextClassLoader(saveClassLoader);
        }
    }

    public void execFile(String file) {
        ClassLoader saveClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
        try {
            interpreter.execfile(file);
        } finally {
            Thread.currentThread().setContextClassLoader(saveClassLoader);
            // Sets the configured loader on the shared system state again after every file run,
            // even a failed one.
            Py.getSystemState().setClassLoader(classLoader);
        }
    }

    public void exec(String command) {
        exec(command, false);
    }

    /**
     * With swapClassLoader false, the command runs under whatever context loader the calling
     * thread already has.
     */
    public void exec(String command, boolean swapClassLoader) {
        try {
            if(swapClassLoader) {
                ClassLoader saveClassLoader = Thread.currentThread().getContextClassLoader();
                try {
                    Thread.currentThread().setContextClassLoader(classLoader);
                    interpreter.exec(command);
                } finally {
                    Thread.currentThread().setContextClassLoader(saveClassLoader);
                }
            } else {
                interpreter.exec(command);
            }
        } catch (RuntimeException we) {
            // Runs dumpStack() without swapping loaders, then rethrows the original exception.
            exec("dumpStack()", false);
            throw we;
        }
    }

    public Object callFunction(String function, Object... args) {
        return callFunction(false, function, args);
    }

    /**
     * Looks the name up as a PyFunction and converts each argument with Py.java2py. It then calls
     * the function and converts the result back to an Object; no arguments gives an empty array.
     */
    public Object callFunction(boolean swapClassLoader, String function, Object... args) {
        try {
            if(swapClassLoader) {
                ClassLoader saveClassLoader = Thread.currentThread().getContextClassLoader();
                try {
                    Thread.currentThread().setContextClassLoader(classLoader);
                    PyFunction func = interpreter.get(function, PyFunction.class);
                    PyObject[] pyArgs = new PyObject[args.length];
                    for (int i=0; i<args.length; i++) {
                        pyArgs[i] = Py.java2py(args[i]);
                    }
                    return Py.tojava(func.__call__(pyArgs), Object.class);
                } finally {
                    Thread.currentThread().setContextClassLoader(saveClassLoader);
                }
            } else {
                PyFunction func = interpreter.get(function, PyFunction.class);
                PyObject[] pyArgs = new PyObject[args.length];
                for (int i=0; i<args.length; i++) {
                    pyArgs[i] = Py.java2py(args[i]);
                }
                return Py.tojava(func.__call__(pyArgs), Object.class);
            }
        } catch (RuntimeException we) {
            exec("dumpStack()");
            throw we;
        }
    }

    public void setVariable(String name, Object value) {
        // Binds the value under the name in the interpreter's namespace, where later exec calls
        // can read it.
        interpreter.set(name, value);
    }

    public <T> T getVariable(String name, Class<T> javaclass) {
        // Fetches the named interpreter variable converted to the requested Java class.
        return interpreter.get(name, javaclass);
    }

}
