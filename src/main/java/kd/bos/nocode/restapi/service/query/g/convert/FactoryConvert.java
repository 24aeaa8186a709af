/*
 * Picks the converter for a filter property by testing its runtime type in a fixed order, where
 * the first match wins; FilterValueConvertHelper calls it once per value, and unmatched types get
 * the pass-through BaseConvert.
 */
package kd.bos.nocode.restapi.service.query.g.convert;

import java.sql.Types;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;

class FactoryConvert {

    private FactoryConvert() {
    }

    protected static BaseConvert getConvert(IDataEntityProperty type, Object value) {
        IDataEntityProperty dynamicProperty = type;
        // No-code reference fields are tested before the RefBillProp unwrap, so they keep their
        // own lenient converter.
        if (dynamicProperty instanceof NoCodeRefBillProp) {
            return new NoCodeRefBillPropConvert(dynamicProperty, value);
        }
        // A reference-bill property is replaced by its reference id property, so both the type
        // dispatch and the field name in error messages use the id property.
        if (dynamicProperty instanceof RefBillProp) {
            dynamicProperty = ((RefBillProp) dynamicProperty).getRefIdProp();
        }
        // Because the first true test wins, reordering these checks changes the converter for any
        // property that matches more than one type, for example moving BasedataProp above
        // BillTypeProp or FlexProp.
        if (dynamicProperty instanceof DateTimeProp) {
            return new DateTimeConvert(dynamicProperty, value);
        } else if (dynamicProperty instanceof LongProp) {
            return new LongConvert(dynamicProperty, value);
        } else if (dynamicProperty instanceof BillTypeProp) {
            return new BillTypeConvert(dynamicProperty, value);
        } else if (dynamicProperty instanceof FlexProp) {
            return new FlexConvert(dynamicProperty, value);
        } else if (dynamicProperty instanceof BasedataProp) {
            return new BasedataConvert(dynamicProperty, value);
        } else if (dynamicProperty instanceof DecimalProp) {
            return new DecimalConvert(dynamicProperty, value);
        } else if (dynamicProperty instanceof MulBasedataProp) {
            // 多选基础资料且主键为长整型时按长整型转换
            if (((MulBasedataProp) dynamicProperty).getDbType() == Types.BIGINT) {
                return new LongConvert(dynamicProperty, value);
            }
        }
        // Unmatched types, and multi-basedata fields whose key is not BIGINT, fall through here
        // and keep the raw value.
        return new BaseConvert(dynamicProperty, value);
    }
}
