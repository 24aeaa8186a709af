package kd.bos.nocode.ext.metadata.form.control;

import kd.bos.metadata.form.control.FieldAp;

/**
 * 无代码字段的控件
 */
public class NoCodeFieldAp extends FieldAp {
}
