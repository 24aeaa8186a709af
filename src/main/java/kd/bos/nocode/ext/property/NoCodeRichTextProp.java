package kd.bos.nocode.ext.property;

import kd.bos.entity.property.LargeTextProp;
import kd.bos.nocode.property.INoCodeRichTextProp;

/**
 * 无代码富文本字段
 */
public class NoCodeRichTextProp extends LargeTextProp implements INoCodeRichTextProp {
}
