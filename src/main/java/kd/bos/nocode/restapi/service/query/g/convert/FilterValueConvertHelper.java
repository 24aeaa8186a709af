/*
 * Public entry point for converting one filter value: it gets a converter from FactoryConvert and
 * turns every conversion failure into a KDException.
 */
package kd.bos.nocode.restapi.service.query.g.convert;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class FilterValueConvertHelper {

    private FilterValueConvertHelper() {
    }

    public static Object getConvertResult(IDataEntityProperty type, Object value) {
        BaseConvert resultConvert = FactoryConvert.getConvert(type, value);
        Object result = null;
        try {
            result = resultConvert != null ? resultConvert.getConvertValue() : value;
            return result;
        } catch (Exception e) {
            // KDExceptions, such as the one from DateTimeConvert, pass through unchanged; anything
            // else, like a NumberFormatException, is wrapped with the field name and raw value.
            if (!(e instanceof KDException)) {
                throw new KDException(new ErrorCode("FilterValueConvertException", String.format("field:%s value:%s convert fail", type.getName(), value)), e);
            }
            throw e;
        }
    }
}
