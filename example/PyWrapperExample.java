import java.util.Arrays;

import oracle.as.assemblybuilder.introspector.plugin.wls12.pywrapper.PyWrapperImpl;
import oracle.as.assemblybuilder.introspector.plugin.wls12.rehydrator.PyWrapper;

/** Does a host's part: runs a script file, then calls one of its functions with the given arguments. */
public class PyWrapperExample {

    public static void main(String[] args) throws Exception {
        PyWrapper wrapper = new PyWrapperImpl();
        wrapper.initialize();
        wrapper.execFile(args[0]);
        System.out.println(wrapper.callFunction(args[1], (Object[]) Arrays.copyOfRange(args, 2, args.length)));
    }
}
