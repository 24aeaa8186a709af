package kd.bos.nocode.ext.property;

/**
 * 无代码修改人字段：引用最后修改数据的用户（bos_user）
 */
public class NoCodeModifierProp extends NoCodeRefBillProp {
}
