/*
 * Applies batch edits to one field of a DynamicObject in three modes. Add merges new values into
 * the existing comma-separated value, update overwrites the field with the converted values, and
 * replace substitutes text inside the stored string. Add and update both end in updateValue, which
 * picks how to store the result from the number of values.
 */
package kd.bos.nocode.restapi.service.batch.impl;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.batch.pojo.PendingField;
import kd.bos.nocode.restapi.service.batch.pojo.PendingFieldValue;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class CommonFieldUpdater extends AbstractFieldUpdater {

    @Override
    protected void doAdd(DynamicObject dynObj, PendingField pendingField) {
        String fieldName = pendingField.getField();
        Object oldValue = dynObj.get(fieldName);
        List<Object> fieldValues = getConvertedFieldValues(pendingField);
        // 旧值为空，直接更新
        if (Objects.isNull(oldValue)) {
            updateValue(dynObj, fieldName, fieldValues);
        } else {// 旧值不为空，执行并集更新
            // The old value is split on commas and blank pieces are dropped, so "a,,b" becomes [a,
            // b].
            List<String> oldValueList = new ArrayList<>(
                    Splitter.on(",").splitToList(oldValue.toString())
            );
            oldValueList = oldValueList.stream()
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());
            // The old values keep their order and new values are appended unless already present.
            // Matching uses equals, so a new value is skipped only if an equal object is already
            // in the list.
            List<Object> unionFieldValues = getUnionFieldValues(oldValueList, fieldValues);
            updateValue(dynObj, fieldName, unionFieldValues);
        }
    }

    @Override
    protected void doUpdate(DynamicObject dynObj, PendingField pendingField) {
        List<Object> fieldValues = getConvertedFieldValues(pendingField);
        updateValue(dynObj, pendingField.getField(), fieldValues);
    }

    @Override
    protected void doReplace(DynamicObject dynObj, PendingField pendingField) {
        String fieldName = pendingField.getField();
        List<PendingFieldValue> values = pendingField.getValue();
        // A null or empty value list leaves the field unchanged.
        if (CollectionUtils.isEmpty(values)) {
            return;
        }
        // Only the first value's search and replacement pair is used. For example, an old value of
        // "a-b" with search "-" and field value "+" gives "a+b".
        PendingFieldValue value = values.get(0);
        String fieldValue = (String) value.getFieldValue();
        String search = value.getSearch();
        String oldValue = dynObj.getString(fieldName);
        String newValue = StringUtils.replace(oldValue, search, fieldValue);
        dynObj.set(fieldName, newValue);
    }

    private List<Object> getUnionFieldValues(List<String> oldValueList, List<Object> fieldValues) {
        List<Object> unionFieldValues = new ArrayList<>(oldValueList);
        fieldValues.forEach(fieldValue -> {
            if (!unionFieldValues.contains(fieldValue)) {
                unionFieldValues.add(fieldValue);
            }
        });
        return unionFieldValues;
    }

    private void updateValue(DynamicObject dynObj, String fieldName, List<Object> newValues) {
        // No values clears the field, and one value is stored with its own type. Two or more
        // values are joined with commas, so [1, 2] becomes "1,2".
        if (CollectionUtils.isEmpty(newValues)) {
            dynObj.set(fieldName, null);
        } else if (newValues.size() == 1) {
            Object fieldValue = newValues.get(0);
            dynObj.set(fieldName, fieldValue);
        } else {
            String strValue = newValues.stream()
                    .map(Object::toString)
                    .collect(Collectors.joining(","));
            dynObj.set(fieldName, strValue);
        }
    }

}
