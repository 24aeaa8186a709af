package kd.bos.nocode.ext.property;

import kd.bos.entity.property.TextAreaProp;

/**
 * 无代码多行文本字段
 */
public class NoCodeTextAreaProp extends TextAreaProp {
}
