// Stand-in for the platform's kd.bos.print.api.metedata.control.Control: a template control.
package kd.bos.print.api.metedata.control;

public abstract class Control {
    private String id;
    private String parentId;
    private String key;
    private String type;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
