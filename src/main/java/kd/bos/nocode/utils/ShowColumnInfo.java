package kd.bos.nocode.utils;

/**
 * 关联单据的显示列
 */
public class ShowColumnInfo {

    private String id;

    private boolean visible = true;

    public ShowColumnInfo(String id, boolean visible) {
        this.id = id;
        this.visible = visible;
    }

    public String getId() {
        return id;
    }

    public boolean isVisible() {
        return visible;
    }
}
