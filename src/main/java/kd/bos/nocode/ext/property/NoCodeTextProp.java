package kd.bos.nocode.ext.property;

import kd.bos.entity.property.TextProp;

/**
 * 无代码文本字段
 */
public class NoCodeTextProp extends TextProp {
}
