// Stand-in for the platform's kd.bos.permission.nocode.model.PermItem: one permission item (function) granted on an entity.
package kd.bos.permission.nocode.model;

public class PermItem {

    private final String id;
    private java.util.Set<String> noPermProperties = new java.util.HashSet<>();

    public PermItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** 无权查看的字段 */
    public java.util.Set<String> getNoPermProperties() {
        return noPermProperties;
    }

    public void setNoPermProperties(java.util.Set<String> noPermProperties) {
        this.noPermProperties = noPermProperties;
    }
}
