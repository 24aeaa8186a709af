/*
 * Adds the bill's entity number and primary key to an expression context.
 */
package kd.bos.nocode.express;

/**
 * 单据表达式计算环境：在表达式计算环境上加单据（实体编码、主键）
 */
public interface NoCodeExpBillCtx extends NoCodeExpCtx {

    String getEntityNumber();

    Object getPkId();
}
