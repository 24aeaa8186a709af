/*
 * Tree node with an id, a name and a children list that callers fill through getChildren.
 */
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 树节点（应用、表单）
 */
public class NoCodeTreeNode {

    private String id;
    private String name;
    /**
     * Created once with the node; getChildren returns this same list, so additions go straight
     * into the tree.
     */
    private final List<NoCodeTreeNode> children = new ArrayList<>();

    public NoCodeTreeNode(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<NoCodeTreeNode> getChildren() {
        return children;
    }
}
