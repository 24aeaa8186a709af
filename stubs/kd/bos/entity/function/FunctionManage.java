// Stand-in for the platform's kd.bos.entity.function.FunctionManage: a library of user-defined formula functions by name.
package kd.bos.entity.function;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FunctionManage {

    private final Map<String, BOSUDFunction> funcs = new HashMap<>();

    public void addFunc(String name, BOSUDFunction func) {
        funcs.put(name.toLowerCase(Locale.ROOT), func);
    }

    public BOSUDFunction getFunc(String name) {
        return funcs.get(name.toLowerCase(Locale.ROOT));
    }
}
