// Stand-in for the platform's kd.bos.entity.datamodel.IDataModel: the data model of a form (its entity type and the data
// entity being edited).
package kd.bos.entity.datamodel;

import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;

public interface IDataModel {

    MainEntityType getDataEntityType();

    /** Starts / ends setting values without change events. */
    void beginInit();

    void endInit();

    /** A new data entity with the fields' default values. */
    void createNewData();

    /**
     * Takes the given data entity as the new one and runs the initializer on it.
     *
     * @throws kd.bos.exception.KDBizException with the initializer's message when it fails
     */
    void createNewData(Object dataEntity, Supplier<OperationResult> initializer);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String name);

    IDataEntityProperty getProperty(String name);

    void putContextVariable(String name, Object value);

    void removeContextVariable(String name);

    /** A service of the model (null when the form has none of that kind). */
    Object getService(Class<?> type);

    /** Drops the entry rows that hold no value. */
    void clearNoDataRow();

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value, int rowIndex, int parentRowIndex);
}
