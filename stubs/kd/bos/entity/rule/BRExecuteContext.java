// Stand-in for the platform's kd.bos.entity.rule.BRExecuteContext: the data model and the rows a rule action runs on.
package kd.bos.entity.rule;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;

public class BRExecuteContext {

    private final IDataModel model;
    private final List<RowDataEntity> dataEntities;

    public BRExecuteContext(IDataModel model, List<RowDataEntity> dataEntities) {
        this.model = model;
        this.dataEntities = dataEntities;
    }

    public IDataModel getModel() {
        return model;
    }

    public List<RowDataEntity> getDataEntities() {
        return dataEntities;
    }
}
