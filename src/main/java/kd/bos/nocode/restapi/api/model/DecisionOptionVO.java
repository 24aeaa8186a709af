/*
 * Unchangeable view of a decision option returned to the front end. Instances come only from the
 * of factory, since the constructor is private, and the three fields have getters but no setters.
 */
package kd.bos.nocode.restapi.api.model;

/**
 * 返回给前端的审批决策项。
 */
public class DecisionOptionVO {

    private String number;

    private String name;

    /**
     * 审批意见是否必填
     */
    private boolean auditMessageMustInput;

    private DecisionOptionVO(String number, String name, boolean auditMessageMustInput) {
        this.number = number;
        this.name = name;
        this.auditMessageMustInput = auditMessageMustInput;
    }

    /**
     * Builds an instance from the three values as given, with no checks.
     */
    public static DecisionOptionVO of(String number, String name, boolean auditMessageMustInput) {
        return new DecisionOptionVO(number, name, auditMessageMustInput);
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isAuditMessageMustInput() {
        return auditMessageMustInput;
    }
}
