/*
 * Holds the custom options of a drop-down field and whether background colours are switched on.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import java.util.ArrayList;
import java.util.List;

/**
 * 下拉框字段的自定义选项
 */
public class CustomSelectContent {

    private Boolean bgcSwitch;
    /**
     * Starts as an empty list, so a new select field builds a combo with no items.
     */
    private List<SelectItem> ops = new ArrayList<>();

    public Boolean getBgcSwitch() {
        return bgcSwitch;
    }

    public void setBgcSwitch(Boolean bgcSwitch) {
        this.bgcSwitch = bgcSwitch;
    }

    public List<SelectItem> getOps() {
        return ops;
    }

    public void setOps(List<SelectItem> ops) {
        this.ops = ops;
    }
}
