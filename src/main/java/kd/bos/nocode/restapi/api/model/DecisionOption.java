/*
 * Mutable bean for an approval decision option: its number, its name and whether an approval
 * message must be entered when it is chosen. Each field has a setter, and the flag defaults to
 * false.
 */
package kd.bos.nocode.restapi.api.model;

/**
 * 审批节点的决策项。
 */
public class DecisionOption {

    private String number;

    private String name;

    /**
     * 审批意见是否必填
     */
    private boolean auditMessageMustInput;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAuditMessageMustInput() {
        return auditMessageMustInput;
    }

    public void setAuditMessageMustInput(boolean auditMessageMustInput) {
        this.auditMessageMustInput = auditMessageMustInput;
    }
}
