package kd.bos.nocode.ext.metadata.entity.field;

/**
 * 多行文本字段
 */
public class NoCodeTextAreaField {
}
