// Stand-in for the platform's kd.bos.metadata.domainmodel.Property: a property of a designer element (editor, hide and action configs).
package kd.bos.metadata.domainmodel;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Property {

    private String propertyName;
    private LocaleString name;
    private String groupId;
    private Map<String, Object> editor;
    private Map<String, Object> hide;
    private Map<String, Object> action;

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public Map<String, Object> getEditor() {
        return editor;
    }

    public void setEditor(Map<String, Object> editor) {
        this.editor = editor;
    }

    public Map<String, Object> getHide() {
        return hide;
    }

    public void setHide(Map<String, Object> hide) {
        this.hide = hide;
    }

    public Map<String, Object> getAction() {
        return action;
    }

    public void setAction(Map<String, Object> action) {
        this.action = action;
    }
}
