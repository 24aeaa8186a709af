/*
 * Converts a pending field's raw values into values typed for that field's property. Null entries
 * and empty strings are dropped before conversion.
 */
package kd.bos.nocode.restapi.service.batch.helper;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.nocode.restapi.service.batch.pojo.PendingField;
import kd.bos.nocode.restapi.service.batch.pojo.PendingFieldValue;
import kd.bos.nocode.restapi.service.query.g.convert.FilterValueConvertHelper;

import org.apache.commons.lang3.StringUtils;

public class FieldValueHelper {

    public static List<Object> getConvertedFieldValues(PendingField pendingField) {
        List<PendingFieldValue> values = pendingField.getValue();
        IDataEntityProperty property = pendingField.getProperty();
        return values.stream()
                .filter(Objects::nonNull)
                .filter(e -> {
                    if (!(e.getFieldValue() instanceof String)) {
                        return true;
                    }
                    return e.getFieldValue() instanceof String && StringUtils.isNotEmpty((String) e.getFieldValue());
                })
                .map(pendingFieldValue -> FilterValueConvertHelper.getConvertResult(property, pendingFieldValue.getFieldValue()))
                .collect(Collectors.toList());
    }

}
