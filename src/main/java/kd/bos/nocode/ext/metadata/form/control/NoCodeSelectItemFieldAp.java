package kd.bos.nocode.ext.metadata.form.control;

/**
 * 下拉框字段的控件
 */
public class NoCodeSelectItemFieldAp extends NoCodeFieldAp {
}
