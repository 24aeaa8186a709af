package kd.bos.nocode.ext.metadata.wf.nodes;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;

/**
 * 流程的结束节点
 */
public class NoCodeWfNodeEnd extends NoCodeWfNode {
}
