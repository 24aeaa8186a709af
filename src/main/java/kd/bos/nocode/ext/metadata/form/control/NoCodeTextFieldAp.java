package kd.bos.nocode.ext.metadata.form.control;

/**
 * 文本字段的控件
 */
public class NoCodeTextFieldAp extends NoCodeFieldAp {
}
