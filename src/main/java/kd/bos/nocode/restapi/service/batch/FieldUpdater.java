package kd.bos.nocode.restapi.service.batch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.batch.pojo.PendingField;

/**
 * 字段更新器
 */
@FunctionalInterface
public interface FieldUpdater {

    /**
     * 执行字段更新
     * @param dynObj 待更新的数据对象
     * @param pendingField 待更新字段
     */
    void execute(DynamicObject dynObj, PendingField pendingField);

}
