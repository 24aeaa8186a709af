// Stand-in for the platform's kd.bos.entity.formula.RowDataModel: values seen from one row: the row's own, else the bill's.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class RowDataModel {

    private final IDataModel model;
    private DynamicObject row;

    public RowDataModel(String entityName, IDataModel model) {
        this.model = model;
    }

    public void setRowContext(DynamicObject row) {
        this.row = row;
    }

    public Object getValue(String name) {
        if (row != null && row.getDataEntityType().getProperty(name) != null) {
            return row.get(name);
        }
        return model.getDataEntity().get(name);
    }
}
