/*
 * Picks a converter for a property: multi-select base data is checked first, then single base data
 * other than FlexProp, and every other type gets a pass-through BaseConvert.
 */
package kd.bos.nocode.restapi.service.save.service.convert;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;

class FormatConverterFactory {

    static BaseConvert getFormatConverter(IDataEntityProperty type, Object value) {
        if (type instanceof MulBasedataProp) {
            return new MulBasedata(type, value);
        }
        if (type instanceof BasedataProp && !(type instanceof FlexProp)) {
            return new Basedata(type, value);
        }
        return new BaseConvert(type, value);
    }
}
