// Stand-in for the platform's kd.bos.entity.rule.BR: a business rule (condition, actions when it holds).
package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BR {

    private String source;
    private String preCondition;
    private String preDescription;
    private int ret;
    private String description;
    private boolean enabled;
    private int seq;
    private List<Map<String, Object>> trueActions = new ArrayList<>();

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getPreCondition() {
        return preCondition;
    }

    public void setPreCondition(String preCondition) {
        this.preCondition = preCondition;
    }

    public String getPreDescription() {
        return preDescription;
    }

    public void setPreDescription(String preDescription) {
        this.preDescription = preDescription;
    }

    /** When the rule runs (a bit set of triggers). */
    public int getRET() {
        return ret;
    }

    public void setRET(int ret) {
        this.ret = ret;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /** The actions: "class" (a BRAction) and its parameters. */
    public List<Map<String, Object>> getTrueActions() {
        return trueActions;
    }

    public void setTrueActions(List<Map<String, Object>> trueActions) {
        this.trueActions = trueActions;
    }
}
