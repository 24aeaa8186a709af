// Stand-in for the platform's kd.bos.entity.function.ExprFuncCreator: the library's functions a formula calls, bound to its context.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ExprFuncCreator {

    private ExprFuncCreator() {
    }

    public static BOSUDFunction[] createUDFunctions(Set<String> funcNames, FunctionManage funcLib, Object expressionContext) {
        List<BOSUDFunction> result = new ArrayList<>();
        for (String name : funcNames) {
            BOSUDFunction func = funcLib.getFunc(name);
            if (func != null) {
                result.add(func.getInstance(expressionContext));
            }
        }
        return result.toArray(new BOSUDFunction[0]);
    }
}
