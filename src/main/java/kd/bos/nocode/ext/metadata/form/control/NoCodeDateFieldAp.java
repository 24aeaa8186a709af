package kd.bos.nocode.ext.metadata.form.control;

/**
 * 日期字段的控件
 */
public class NoCodeDateFieldAp extends NoCodeFieldAp {
}
