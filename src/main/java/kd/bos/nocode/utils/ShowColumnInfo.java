/*
 * Holds one form field as a column. Depending on the constructor, it has an id and a visibility
 * flag, or an id, name and type.
 */
package kd.bos.nocode.utils;

/**
 * 表单可显示的列（字段）
 */
public class ShowColumnInfo {

    private String id;
    private String name;
    private String type;
    private boolean visible;

    /**
     * Name and type stay null here, so getCaption returns null for columns built this way.
     */
    public ShowColumnInfo(String id, boolean visible) {
        this.id = id;
        this.visible = visible;
    }

    /**
     * visible starts as false here until setVisible is called.
     */
    public ShowColumnInfo(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** 列标题 */
    public String getCaption() {
        return getName();
    }
}
