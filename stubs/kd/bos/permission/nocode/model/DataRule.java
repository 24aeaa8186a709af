// Stand-in for the platform's kd.bos.permission.nocode.model.DataRule: the rows of an entity a role may reach.
package kd.bos.permission.nocode.model;

public class DataRule {

    private DataRuleTypeEnum type = DataRuleTypeEnum.ALL;
    private String noCodeRule;
    private Long id;

    public DataRuleTypeEnum getType() {
        return type;
    }

    public void setType(DataRuleTypeEnum type) {
        this.type = type;
    }

    public String getNoCodeRule() {
        return noCodeRule;
    }

    public void setNoCodeRule(String noCodeRule) {
        this.noCodeRule = noCodeRule;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
