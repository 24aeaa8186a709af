// Stand-in for the platform's kd.bos.entity.rule.RaiseEventSource: what raised a rule (the changed property and its change data).
package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class RaiseEventSource {

    private final IDataEntityProperty property;

    private final List<Object> dataEntities = new ArrayList<>();

    public RaiseEventSource(IDataEntityProperty property) {
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public List<Object> getDataEntities() {
        return dataEntities;
    }
}
