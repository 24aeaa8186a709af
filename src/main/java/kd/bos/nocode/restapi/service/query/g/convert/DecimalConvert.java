/*
 * Turns a filter value into BigDecimal through its string form, so "1.50" keeps its scale and
 * non-numeric text throws NumberFormatException.
 */
package kd.bos.nocode.restapi.service.query.g.convert;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;

class DecimalConvert extends BaseConvert {

    DecimalConvert(IDataEntityProperty dynamicProperty, Object value) {
        super(dynamicProperty, value);
    }

    @Override
    public Object getConvertValue() {
        return new BigDecimal(String.valueOf(getValue()));
    }
}
