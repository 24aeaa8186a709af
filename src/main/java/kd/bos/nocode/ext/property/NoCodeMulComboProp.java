package kd.bos.nocode.ext.property;

import kd.bos.nocode.property.INoCodeComboProp;
import kd.bos.entity.property.MulComboProp;

/**
 * 无代码多选下拉字段：以逗号分隔保存选中项的值
 */
public class NoCodeMulComboProp extends MulComboProp implements INoCodeComboProp {
}
