package kd.bos.nocode.express;

/**
 * 单据表达式计算环境：表达式、单据及其变量取值
 */
public interface NoCodeExpBillCtx {

    String getEntityNumber();

    Object getPkId();

    String getExpression();

    Object getVarValue(String key);
}
