package oracle.as.assemblybuilder.introspector.plugin.wls12.rehydrator;

/**
 * Runs Python scripts, commands and functions for a caller, through an interpreter that is loaded
 * by the class loader given in setClassLoader.
 */
public interface PyWrapper {

    void setClassLoader(ClassLoader classLoader);

    void initialize() throws Exception;

    void execFile(String file);

    void exec(String command);

    void exec(String command, boolean swapClassLoader);

    Object callFunction(String function, Object... args);

    Object callFunction(boolean swapClassLoader, String function, Object... args);

    void setVariable(String name, Object value);

    <T> T getVariable(String name, Class<T> javaclass);
}
