/*
 * Builds the default column settings the designer uses for new fields, one entry per field type.
 * Each entry is read from a freshly constructed instance, so the defaults set in each field
 * class's constructor are what appear.
 */
package kd.bos.nocode.ext.metadata;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDecimalField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeMulRefBillField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextField;

/**
 * 设计器里新建字段时的缺省属性：按字段类型取自字段本身的缺省值
 */
public class DefaultElementPropertyFactory {

    private DefaultElementPropertyFactory() {
    }

    public static Map<String, Object> getDefaultPropSetting() {
        Map<String, Object> setting = new LinkedHashMap<>();
        // Entries keep this list order in the LinkedHashMap and are keyed by simple class name;
        // e.g. NoCodeTextField maps to FieldLen 255 from its constructor, and
        // NoCodeMulRefBillField to FieldLen 1000.
        for (Field<?> field : Arrays.<Field<?>>asList(new NoCodeTextField(), new NoCodeDecimalField(), new NoCodeDateField(),
                new NoCodeMulRefBillField())) {
            Map<String, Object> props = new LinkedHashMap<>();
            props.put("FieldDBType", field.getFieldDBType());
            props.put("FieldLen", field.getFieldLen());
            props.put("Precision", field.getPrecision());
            props.put("Scale", field.getScale());
            setting.put(field.getClass().getSimpleName(), props);
        }
        return setting;
    }
}
