/*
 * Parses a filter value to Long, treating blank text as 0.
 */
package kd.bos.nocode.restapi.service.query.g.convert;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;

class LongConvert extends BaseConvert {

    LongConvert(IDataEntityProperty dynamicProperty, Object value) {
        super(dynamicProperty, value);
    }

    @Override
    public Object getConvertValue() {
        String s = String.valueOf(getValue());
        // A null value turns into the text "null", which is not blank, so it reaches Long.valueOf
        // and throws.
        if (StringUtils.isBlank(s)) {
            return 0L;
        }
        return Long.valueOf(s);
    }
}
