package kd.bos.nocode.ext.property;

import kd.bos.entity.property.BasedataProp;

/**
 * 无代码创建人字段：引用用户
 */
public class NoCodeCreatorProp extends BasedataProp {
}
