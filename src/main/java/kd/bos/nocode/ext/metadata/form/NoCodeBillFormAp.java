package kd.bos.nocode.ext.metadata.form;

import kd.bos.metadata.form.BillFormAp;

/**
 * 无代码表单的根控件
 */
public class NoCodeBillFormAp extends BillFormAp<Object> {
}
