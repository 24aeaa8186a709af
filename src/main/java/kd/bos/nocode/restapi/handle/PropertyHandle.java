/*
 * Copies one field's value from a DynamicObject into a result map under the property name, either
 * raw or as display text; copyValue falls back to formatStringValue for referenced objects.
 */
package kd.bos.nocode.restapi.handle;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 字段值处理器：把数据对象上一个字段的值按接口格式复制到结果Map
 */
public class PropertyHandle {

    /**
     * 字段所在路径，"$" 为单据头
     */
    protected final String path;

    protected final IDataEntityProperty property;

    protected final Set<String> select;

    public PropertyHandle(String path, IDataEntityProperty property, Set<String> select) {
        this.path = path;
        this.property = property;
        this.select = select;
    }

    /**
     * @param formatStringValue true 时输出字段的显示文本，否则输出原始值
     */
    public void copyValue(DynamicObject dy, Map<String, Object> target, boolean formatStringValue) {
        Object value = property.getValue(dy);
        // Scaling runs before the string conversion below, so a BigDecimal ends up as plain text
        // without exponent notation.
        if (formatStringValue && value instanceof BigDecimal) {
            // 数字按字段的小数位数显示
            value = ((BigDecimal) PropertyHandleUtil.scaled(property, value)).toPlainString();
        }
        // Raw mode stores the value as read, including null; format mode turns a referenced object
        // into its pk text and other non-null values into toString, while null stays null.
        target.put(property.getName(), formatStringValue && value instanceof DynamicObject ? formatStringValue(dy) : formatStringValue && value != null ? value.toString() : value);
    }

    /**
     * 字段在数据对象上的显示文本
     */
    public String formatStringValue(DynamicObject dy) {
        Object value = property.getValue(dy);
        // Null becomes an empty string and a referenced object becomes its primary key as text,
        // e.g. a user with pk 42 gives "42".
        return value == null ? "" : value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
    }
}
