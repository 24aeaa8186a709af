// Stand-in for the platform's kd.bos.workflow.api.model.ProcessNode: a node kind the process designer offers.
package kd.bos.workflow.api.model;

import java.util.ArrayList;
import java.util.List;

public class ProcessNode {

    private String number;
    private String name;
    private String groupNumber;
    private String groupName;
    private List<NodeProperty> properties = new ArrayList<>();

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

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<NodeProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<NodeProperty> properties) {
        this.properties = properties;
    }
}
