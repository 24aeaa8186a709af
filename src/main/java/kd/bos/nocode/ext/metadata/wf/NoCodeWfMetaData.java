/*
 * Holds a process's node list, created empty once; deserializeFromMap adds nodes to it directly.
 */
package kd.bos.nocode.ext.metadata.wf;

import java.util.ArrayList;
import java.util.List;

/**
 * 无代码流程元数据
 */
public class NoCodeWfMetaData {

    private final List<NoCodeWfNode> nodes = new ArrayList<>();

    public List<NoCodeWfNode> getNodes() {
        return nodes;
    }
}
