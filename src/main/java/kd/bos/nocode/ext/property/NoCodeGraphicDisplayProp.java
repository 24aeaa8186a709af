package kd.bos.nocode.ext.property;

import kd.bos.entity.property.TextProp;
import kd.bos.nocode.property.INoCodeGraphicDisplayProp;

/**
 * 无代码图形展示字段（不导入、不作为关联显示属性）
 */
public class NoCodeGraphicDisplayProp extends TextProp implements INoCodeGraphicDisplayProp {
}
