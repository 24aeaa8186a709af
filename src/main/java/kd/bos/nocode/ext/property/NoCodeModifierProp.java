package kd.bos.nocode.ext.property;

import kd.bos.entity.property.BasedataProp;

/**
 * 无代码修改人字段：引用用户
 */
public class NoCodeModifierProp extends BasedataProp {
}
