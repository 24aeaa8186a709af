/*
 * Implements the containsAll formula function. The expression engine gets an instance for each
 * context through getInstance, and call then compares two arguments after splitting both into
 * trimmed, non-blank strings. The result is true only when the second argument has at least one
 * item and every item appears in the first.
 */
package kd.bos.nocode.func;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.function.BOSUDFunction;
import kd.bos.nocode.expression.NoCodeExpressionContextAdapterEx;

/**
 * containsAll("a,b", 字段)：字段的每个值（多选下拉、多选关联单据以逗号分隔）都在给定的值中（"属于"）
 */
public class ContainsAllFunc implements BOSUDFunction {

    protected final NoCodeExpressionContextAdapterEx expContext;

    public ContainsAllFunc(NoCodeExpressionContextAdapterEx expContext) {
        this.expContext = expContext;
    }

    @Override
    public String getName() {
        return "containsAll";
    }

    @Override
    public BOSUDFunction getInstance(Object expressionContext) {
        return new ContainsAllFunc((NoCodeExpressionContextAdapterEx) expressionContext);
    }

    @Override
    public Object call(Object... params) {
        // Exactly two arguments are required; any other count throws before anything is split.
        if (params.length != 2) {
            throw new IllegalArgumentException(getName() + " needs 2 parameters");
        }
        List<String> values = split(params[0]);
        List<String> fieldValues = split(params[1]);
        // An empty or null field value gives false, so (a,b , empty) is false, while (a,b , b, a)
        // is true; repeated field items do not matter.
        return !fieldValues.isEmpty() && values.containsAll(fieldValues);
    }

    /** 值拆为列表：集合逐项，文本按逗号分隔，去掉空项 */
    protected static List<String> split(Object value) {
        if (value == null) {
            return List.of();
        }
        // A non-collection is turned into text and split on commas; collection items are trimmed
        // and filtered the same way.
        Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList(value.toString().split(","));
        return items.stream().filter(v -> v != null && !v.toString().trim().isEmpty())
                .map(v -> v.toString().trim()).collect(Collectors.toList());
    }
}
