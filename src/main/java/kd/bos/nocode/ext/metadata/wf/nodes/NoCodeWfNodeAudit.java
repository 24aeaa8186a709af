/*
 * Audit process node that adds an approver and decision options to the base node fields; fastjson
 * fills them when a model entry's type is NoCodeWfNodeAudit.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.ArrayList;
import java.util.List;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.restapi.api.model.DecisionOption;

/**
 * 流程中的审批节点
 */
public class NoCodeWfNodeAudit extends NoCodeWfNode {

    /** 审批人 */
    private NoCodeWfNodeUserInput.InputUser approver = new NoCodeWfNodeUserInput.InputUser();

    /** 决策项 */
    private List<DecisionOption> decisionOptions = new ArrayList<>();

    /**
     * Reuses the user-input node's InputUser. It starts empty rather than null, so a model without
     * an approver still yields a usable object.
     */
    public NoCodeWfNodeUserInput.InputUser getApprover() {
        return approver;
    }

    public void setApprover(NoCodeWfNodeUserInput.InputUser approver) {
        this.approver = approver;
    }

    public List<DecisionOption> getDecisionOptions() {
        return decisionOptions;
    }

    public void setDecisionOptions(List<DecisionOption> decisionOptions) {
        this.decisionOptions = decisionOptions;
    }
}
