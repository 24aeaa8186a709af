/*
 * Date field whose property carries a format type and the format string that DateTimeUtils derives
 * from it.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import java.sql.Types;

import kd.bos.nocode.ext.property.NoCodeDateTimeProp;
import kd.bos.nocode.ext.util.DateTimeUtils;

/**
 * 无代码日期字段
 */
public class NoCodeDateField extends AbstractNoCodeField<NoCodeDateTimeProp> {

    /** 日期格式类型 */
    private String formatType = "";

    public NoCodeDateField() {
        setFieldDBType(Types.DATE);
    }

    @Override
    public NoCodeDateTimeProp createDynamicProperty() {
        NoCodeDateTimeProp prop = new NoCodeDateTimeProp();
        // The format type and format string are read at call time, so a later setFormatType only
        // affects properties created afterwards.
        prop.setFormatType(formatType);
        prop.setFormatString(DateTimeUtils.getFormatString(formatType));
        return prop;
    }

    public String getFormatType() {
        return formatType;
    }

    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }
}
