/*
 * Immutable label and value pair for one group in grouped statistics; both are set once in the
 * constructor.
 */
package kd.bos.nocode.restapi.service.statistics.dto;

/**
 * 分组统计的一组：显示名与分组值。
 */
public class GroupInfo {
    private final String label;
    private final String value;

    public GroupInfo(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
