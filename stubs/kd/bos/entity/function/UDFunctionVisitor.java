// Stand-in for the platform's kd.bos.entity.function.UDFunctionVisitor: collects the function names a parsed formula calls.
package kd.bos.entity.function;

import java.util.LinkedHashSet;
import java.util.Set;

public class UDFunctionVisitor {

    private final Set<String> funcNames = new LinkedHashSet<>();

    public void visitFunc(String name) {
        funcNames.add(name);
    }

    public Set<String> getFuncNames() {
        return funcNames;
    }
}
