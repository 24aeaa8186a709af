/*
 * Base for field updaters. execute dispatches on the pending field's update mode to one of three
 * subclass hooks: add, update or replace. Subclasses share the helper that converts the field's
 * raw values for its property.
 */
package kd.bos.nocode.restapi.service.batch.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.batch.FieldUpdater;
import kd.bos.nocode.restapi.service.batch.helper.FieldValueHelper;
import kd.bos.nocode.restapi.service.batch.pojo.FieldUpdateModeEnum;
import kd.bos.nocode.restapi.service.batch.pojo.PendingField;

public abstract class AbstractFieldUpdater implements FieldUpdater {

    @Override
    public void execute(DynamicObject dynObj, PendingField pendingField) {
        FieldUpdateModeEnum mode = pendingField.getUpdateMode();
        // A null mode makes this switch throw NullPointerException before any hook runs. The
        // default branch rejects any other mode constant with an invalid-mode error.
        switch (mode) {
            case add:
                doAdd(dynObj, pendingField);
                break;
            case update:
                doUpdate(dynObj, pendingField);
                break;
            case replace:
                doReplace(dynObj, pendingField);
                break;
            default:
                throw new RestApiException("无效的更新模式");
        }
    }

    protected abstract void doAdd(DynamicObject dynObj, PendingField pendingField);

    protected abstract void doUpdate(DynamicObject dynObj, PendingField pendingField);

    protected abstract void doReplace(DynamicObject dynObj, PendingField pendingField);

    protected List<Object> getConvertedFieldValues(PendingField pendingField) {
        return FieldValueHelper.getConvertedFieldValues(pendingField);
    }

}
