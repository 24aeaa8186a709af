/*
 * Parses a textual filter value into a Date through DateTimeUtils.loopParse, retrying without
 * surrounding quotes, and raises a KDException naming the field when no attempt succeeds.
 */
package kd.bos.nocode.restapi.service.query.g.convert;

import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.nocode.ext.util.DateTimeUtils;

class DateTimeConvert extends BaseConvert {

    DateTimeConvert(IDataEntityProperty dynamicProperty, Object value) {
        super(dynamicProperty, value);
    }

    @Override
    public Object getConvertValue() {
        String value = (String) getValue();
        DataConvertResult convertResult = new DataConvertResult();
        // For a quoted value such as 'x', the inner text is tried first; success is never reset,
        // so a date from that attempt stands even if the second, unstripped attempt throws.
        if (value.contains("\'")) {
            dataParse(value.substring(1, value.length() - 1), convertResult);
        }
        dataParse(value, convertResult);
        if (!convertResult.success) {
            throw new KDException(new ErrorCode("DateTimeConvertException", String.format("field:%s value:%s convert fail", getName(), getValue())), convertResult.ex);
        }
        return convertResult.date;
    }

    /**
     * Records the outcome in convertResult instead of throwing, keeping the last exception as the
     * cause for the error.
     */
    public static void dataParse(String strDate, DataConvertResult convertResult) {
        try {
            convertResult.date = DateTimeUtils.loopParse(strDate);
            convertResult.success = Boolean.TRUE;
        } catch (Exception e) {
            convertResult.ex = e;
        }
    }


    static class DataConvertResult {
        boolean success = false;
        Date date = null;
        Exception ex;
    }
}
