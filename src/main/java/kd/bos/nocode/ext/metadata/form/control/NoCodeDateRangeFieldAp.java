/*
 * Adds a hide flag to the date range control so it meets IHasStatusControl; the flag stays false
 * unless set.
 */
package kd.bos.nocode.ext.metadata.form.control;

import kd.bos.metadata.form.ControlAp;
import kd.bos.nocode.ext.metadata.form.IHasStatusControl;

/**
 * 时间范围字段的控件
 */
public class NoCodeDateRangeFieldAp extends ControlAp<Object> implements IHasStatusControl {

    private boolean hide;

    @Override
    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
