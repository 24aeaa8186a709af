// Stand-in for the platform's kd.bos.entity.datamodel.IBillModel: the data model of a bill form.
package kd.bos.entity.datamodel;

import java.util.function.Supplier;

import kd.bos.entity.operate.result.OperationResult;

public interface IBillModel extends IDataModel {

    /**
     * Loads the stored bill (its head only when the context variable MODEL_INIT_LOADHEADONLY is set) and runs the
     * initializer on it.
     *
     * @throws kd.bos.exception.KDBizException when the bill is not found or the initializer fails
     */
    void load(Object pkId, Supplier<OperationResult> initializer);
}
