/*
 * Stand-in for the server product's scripting interpreter, which no registry serves. It runs
 * scripts as plain Jython and offers only dumpStack(), the one server command the library calls.
 */
package weblogic.management.scripting.utils;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.util.InteractiveInterpreter;

public class WLSTInterpreter extends InteractiveInterpreter {

    private PyException lastException;

    public WLSTInterpreter() {
        set("dumpStack", new PyObject() {
            @Override
            public PyObject __call__() {
                dumpStack();
                return Py.None;
            }
        });
    }

    @Override
    public void exec(String command) {
        try {
            super.exec(command);
        } catch (PyException e) {
            lastException = e;
            throw e;
        }
    }

    /** Prints the traceback of the last exception that exec raised, once; never raises. */
    private void dumpStack() {
        if (lastException != null) {
            Py.printException(lastException);
            lastException = null;
        }
    }
}
