/*
 * Describes one importable field: its id, its display name, its field type, and a free-form map of
 * settings.
 */
package kd.bos.nocode.restapi.api.result.customimportresult;

import java.util.Map;

/**
 * 导入字段配置。
 */
public class RestApiPropertyConfigResult {

    private String id;

    private String name;

    private String fieldType;

    /**
     * A free-form settings map with no fixed keys in this class; it is null until set.
     */
    private Map<String, Object> config;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }
}
