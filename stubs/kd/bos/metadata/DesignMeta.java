// Stand-in for the platform's kd.bos.metadata.DesignMeta: the design-table row of a metadata (t_meta_formdesign / t_meta_entitydesign).
package kd.bos.metadata;

public class DesignMeta {

    private String id;
    private String number;
    private String bizappId;
    private String modelType;
    private boolean template;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }
}
