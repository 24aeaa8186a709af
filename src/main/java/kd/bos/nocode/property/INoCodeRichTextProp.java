package kd.bos.nocode.property;

/**
 * 富文本字段属性
 */
public interface INoCodeRichTextProp {
}
