/*
 * Declares the runtime contract for no-code expressions. Each call takes a NoCodeExpCtx and either
 * validates it, evaluates it as a value or condition, or renders notification text. A separate
 * call turns a front-end filter JSON for an entity into a QFilter.
 */
package kd.bos.nocode;

import kd.bos.exception.KDException;
import kd.bos.nocode.express.NoCodeExpCtx;
import kd.bos.orm.query.QFilter;

/**
 * 零代码运行时服务：公式、条件的校验与计算（平台按名调用）
 */
public interface NoCodeRuntimeService {

    /** 校验表达式，正确返回 null，否则返回错误信息 */
    String checkExpression(NoCodeExpCtx ctx);

    /**
     * Evaluates the expression strictly; unlike tryGetExpressionValue, which falls back to the
     * expression text, failures surface as KDException.
     */
    Object getExpressionValue(NoCodeExpCtx ctx) throws KDException;

    /** 计算失败时返回表达式本身 */
    Object tryGetExpressionValue(NoCodeExpCtx ctx);

    /**
     * Evaluates the expression as a boolean condition, reporting failures through KDException.
     */
    boolean getConditionExpressionValue(NoCodeExpCtx ctx) throws KDException;

    /** 替换消息内容中的模型字段并计算 disp 函数 */
    String getNotifyExpression(NoCodeExpCtx ctx);

    /** 按 PC 前端实体记录查询的过滤条件 Json 生成 QFilter */
    QFilter getQFilter(String entityNumber, String filterJson);
}
