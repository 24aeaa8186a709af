// Stand-in for the platform's kd.bos.metadata.entity.businessfield.MulBasedataField: several basic-data values, kept in a side
// table (FPKID, the owner's key, FBasedataId).
package kd.bos.metadata.entity.businessfield;

import java.sql.Types;

import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IDBField;

public class MulBasedataField extends Field<TextProp> implements IDBField {

    private String tableName;

    public MulBasedataField() {
        setFieldDBType(Types.BIGINT);
    }

    @Override
    public TextProp createDynamicProperty() {
        return new TextProp();
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
