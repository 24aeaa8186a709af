package kd.bos.nocode.ext.metadata.form.control;

/**
 * 多行文本字段的控件
 */
public class NoCodeTextAreaAp extends NoCodeFieldAp {
}
