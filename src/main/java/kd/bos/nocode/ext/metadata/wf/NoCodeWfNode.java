/*
 * Base process node with id, name and parentId; it is also the class used for model entries whose
 * type is missing or unknown.
 */
package kd.bos.nocode.ext.metadata.wf;

/**
 * 流程节点：节点的 id、名称和上级节点（流程按上级节点串成链）
 */
public class NoCodeWfNode {

    private String id;

    private String name;

    private String parentId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
