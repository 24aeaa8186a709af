/*
 * Converts a no-code reference field value to a numeric id: blank text gives 0L, and text that
 * does not parse as a Long, such as "abc" or a null value, gives -1.
 */
package kd.bos.nocode.restapi.service.query.g.convert;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 无代码关联字段值转换器
 */
public class NoCodeRefBillPropConvert extends BaseConvert {

    public NoCodeRefBillPropConvert(IDataEntityProperty type, Object value) {
        super(type, value);
    }

    @Override
    public Object getConvertValue() {
        String s = String.valueOf(getValue());
        if (StringUtils.isBlank(s)) {
            return 0L;
        }
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            // 非数字的值转为 -1
            return -1;
        }
    }
}
