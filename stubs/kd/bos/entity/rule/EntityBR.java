// Stand-in for the platform's kd.bos.entity.rule.EntityBR: the business rules of one entity (by key).
package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.List;

public class EntityBR {

    private String key;
    private List<BR> rules = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<BR> getRules() {
        return rules;
    }

    public void setRules(List<BR> rules) {
        this.rules = rules;
    }
}
