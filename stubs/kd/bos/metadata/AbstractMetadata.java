// Stand-in for the platform's kd.bos.metadata.AbstractMetadata: designer metadata of a form or an entity, kept as a flat
// list of elements linked by parent id.
package kd.bos.metadata;

import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

public abstract class AbstractMetadata {

    private String id;
    private String key;
    private String modelType;
    private String bizappId;
    private String isv;
    private String devType = "0";
    private String masterId;
    private String parentId;
    private MetaBuildContext buildContext;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    /** "0" a form of its own, "2" an extension of the form masterId. */
    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    @JSONField(serialize = false, deserialize = false)
    public MetaBuildContext getBuildContext() {
        return buildContext;
    }

    public void setBuildContext(MetaBuildContext buildContext) {
        this.buildContext = buildContext;
    }

    /** Texts by language; the stand-in keeps them in the elements themselves. */
    public void fillTermRes(Map<String, Map<String, Object>> localeData) {
    }

    /** The metadata this one extends (null for an original). */
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
