package kd.bos.nocode.ext.property;

/**
 * 无代码创建人字段：引用创建数据的用户（bos_user）
 */
public class NoCodeCreatorProp extends NoCodeRefBillProp {
}
