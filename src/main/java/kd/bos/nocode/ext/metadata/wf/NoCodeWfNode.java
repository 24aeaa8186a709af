package kd.bos.nocode.ext.metadata.wf;

/**
 * 流程节点
 */
public class NoCodeWfNode {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
