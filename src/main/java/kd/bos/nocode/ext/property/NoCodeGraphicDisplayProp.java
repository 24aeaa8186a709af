package kd.bos.nocode.ext.property;

import kd.bos.entity.property.TextProp;
import kd.bos.nocode.property.INoCodeGraphicDisplayProp;

/**
 * 图文展示字段属性（只用于展示，不参与导出、统计）
 */
public class NoCodeGraphicDisplayProp extends TextProp implements INoCodeGraphicDisplayProp {
}
