/*
 * Negates ContainsAllFunc's result under its own name and reuses the parent's argument check and
 * splitting. Because the parent returns false for an empty field value, notAllContains is true for
 * one.
 */
package kd.bos.nocode.func;

import kd.bos.entity.function.BOSUDFunction;
import kd.bos.nocode.expression.NoCodeExpressionContextAdapterEx;

/**
 * notAllContains("a,b", 字段)：containsAll 的否定（"不属于"）
 */
public class NotAllContainsFunc extends ContainsAllFunc {

    public NotAllContainsFunc(NoCodeExpressionContextAdapterEx expContext) {
        super(expContext);
    }

    @Override
    public String getName() {
        return "notAllContains";
    }

    @Override
    public BOSUDFunction getInstance(Object expressionContext) {
        return new NotAllContainsFunc((NoCodeExpressionContextAdapterEx) expressionContext);
    }

    @Override
    public Object call(Object... params) {
        return !(Boolean) super.call(params);
    }
}
