// Stand-in for the platform's kd.bos.permission.nocode.model.PermItem: one permission item (function) granted on an entity.
package kd.bos.permission.nocode.model;

public class PermItem {

    private final String id;

    public PermItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
