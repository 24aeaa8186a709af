// Stand-in for the platform's kd.bos.metadata.entity.rule.TakeValueId: one source-to-target pair of a take-value rule action.
package kd.bos.metadata.entity.rule;

public class TakeValueId {

    private String id;
    private String srcField;
    private String targetField;
    private boolean onlyEmptyRow;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSrcField() {
        return srcField;
    }

    public void setSrcField(String srcField) {
        this.srcField = srcField;
    }

    /** The source as the rule action reads it. */
    public String getSourceField() {
        return srcField;
    }

    public String getTargetField() {
        return targetField;
    }

    public void setTargetField(String targetField) {
        this.targetField = targetField;
    }

    public boolean isOnlyEmptyRow() {
        return onlyEmptyRow;
    }

    public void setOnlyEmptyRow(boolean onlyEmptyRow) {
        this.onlyEmptyRow = onlyEmptyRow;
    }
}
