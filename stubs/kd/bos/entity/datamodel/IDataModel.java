// Stand-in for the platform's kd.bos.entity.datamodel.IDataModel: a form's data as rules and plug-ins read and change it.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IDataModel {

    DynamicObject getDataEntity();

    /** A property of the main entity or of one of its entries. */
    IDataEntityProperty getProperty(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value, int rowIndex, int parentRowIndex);
}
