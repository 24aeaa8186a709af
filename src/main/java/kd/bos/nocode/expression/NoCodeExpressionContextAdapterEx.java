/*
 * Bundles a no-code expression context with its context type; both are fixed at construction and
 * neither is checked for null.
 */
package kd.bos.nocode.expression;

import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.express.NoCodeExpCtx;

/**
 * 表达式函数的计算环境：零代码表达式环境及其类型（普通公式、条件、消息）
 */
public class NoCodeExpressionContextAdapterEx {

    private final NoCodeExpCtx ctx;

    private final WfConsts.ExpressionCtxType ctxType;

    public NoCodeExpressionContextAdapterEx(NoCodeExpCtx ctx, WfConsts.ExpressionCtxType ctxType) {
        this.ctx = ctx;
        this.ctxType = ctxType;
    }
}
