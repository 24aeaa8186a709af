/*
 * Extends the bill form root control with one system-setting string, which it stores as raw text
 * and does not parse.
 */
package kd.bos.nocode.ext.metadata.form;

import kd.bos.metadata.form.BillFormAp;

/**
 * 无代码表单的根控件
 */
public class NoCodeBillFormAp extends BillFormAp<Object> {

    /** 系统设置（JSON：是否显示记录信息、单据编号等） */
    private String sysSetting;

    public String getSysSetting() {
        return sysSetting;
    }

    public void setSysSetting(String sysSetting) {
        this.sysSetting = sysSetting;
    }
}
