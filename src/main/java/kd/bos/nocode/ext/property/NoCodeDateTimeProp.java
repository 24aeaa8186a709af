/*
 * Date property that stores a display pattern and a format type, and builds a DateFormat from the
 * pattern when asked.
 */
package kd.bos.nocode.ext.property;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.nocode.metadata.IDateFormatSupport;

/**
 * 无代码日期字段：显示格式（如 yyyy-MM-dd）与格式类型。
 */
public class NoCodeDateTimeProp extends DateTimeProp implements IDateFormatSupport {

    private String formatString;
    /**
     * Starts as empty text, while formatString starts as null.
     */
    private String formatType = "";

    public String getFormatString() {
        return formatString;
    }

    public void setFormatString(String formatString) {
        this.formatString = formatString;
    }

    @Override
    public String getFormatType() {
        return formatType;
    }

    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }

    /** 按显示格式格式化，未设格式时为 null */
    public DateFormat getDateFormat() {
        // Builds a new SimpleDateFormat on each call, so no instance is shared; a whitespace-only
        // pattern counts as blank.
        return StringUtils.isBlank(formatString) ? null : new SimpleDateFormat(formatString);
    }
}
