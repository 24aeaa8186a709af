package kd.bos.nocode.ext.property;

import kd.bos.entity.property.DecimalProp;

/**
 * 无代码数字字段
 */
public class NoCodeDecimalProp extends DecimalProp {
}
