package kd.bos.nocode.ext.metadata.wf.nodes;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;

/**
 * 流程的发起（触发）节点
 */
public class NoCodeWfNodeStart extends NoCodeWfNode {
}
