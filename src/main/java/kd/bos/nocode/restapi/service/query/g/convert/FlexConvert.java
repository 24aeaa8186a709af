/*
 * Parses a flex field filter value to Long; unlike LongConvert, blank text is not mapped to 0 and
 * throws NumberFormatException.
 */
package kd.bos.nocode.restapi.service.query.g.convert;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FlexConvert extends BaseConvert {

    FlexConvert(IDataEntityProperty dynamicProperty, Object value) {
        super(dynamicProperty, value);
    }

    @Override
    public Object getConvertValue() {
        return Long.valueOf(String.valueOf(getValue()));
    }
}
