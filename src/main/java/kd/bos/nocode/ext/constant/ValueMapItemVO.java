/*
 * One drop-down option as a value and its display name, both plain strings that stay null until
 * set.
 */
package kd.bos.nocode.ext.constant;

/**
 * 下拉选项值：值与显示名称
 */
public class ValueMapItemVO {

    private String value;

    private String name;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
