/*
 * Models one node of an administrative organization tree. The tree is built by callers adding
 * child nodes through getChildren and filling in parentName afterwards.
 */
package kd.bos.nocode.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 行政组织树节点
 */
public class AdminOrgTreeNode {

    private Long id;
    private String number;
    private String name;
    private Long parentId;
    private String parentName;
    /**
     * Final, and returned directly by getChildren; callers attach child nodes through it.
     */
    private final List<AdminOrgTreeNode> children = new ArrayList<>();

    public AdminOrgTreeNode(Long id, String number, String name, Long parentId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.parentId = parentId;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    /**
     * Derived from the children list, so a node reports itself as a leaf until its first child is
     * added.
     */
    public Boolean getLeaf() {
        return children.isEmpty();
    }

    public List<AdminOrgTreeNode> getChildren() {
        return children;
    }
}
