// Stand-in for the platform's kd.bos.entity.datamodel.RowDataEntity: a row (bill or entry row) and its index.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class RowDataEntity {

    private final int rowIndex;
    private final DynamicObject dataEntity;

    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getParentRowIndex() {
        return -1;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
