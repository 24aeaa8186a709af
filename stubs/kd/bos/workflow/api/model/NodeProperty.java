// Stand-in for the platform's kd.bos.workflow.api.model.NodeProperty: a property of a designer node (with its editor config).
package kd.bos.workflow.api.model;

import java.util.Map;

public class NodeProperty {

    private String number;
    private String name;
    private String groupNumber;
    private Map<String, Object> config;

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

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }
}
