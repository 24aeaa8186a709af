/*
 * Base value converter that keeps a filter property and its raw value and returns that value
 * unchanged; subclasses override getConvertValue to produce the database type.
 */
package kd.bos.nocode.restapi.service.query.g.convert;

import kd.bos.dataentity.metadata.IDataEntityProperty;

class BaseConvert {

    IDataEntityProperty dynamicProperty;
    private Object value;

    BaseConvert(IDataEntityProperty dynamicProperty, Object value) {
        this.dynamicProperty = dynamicProperty;
        this.value = value;
    }

    public String getName() {
        return this.dynamicProperty.getName();
    }

    public Object getValue() {
        return value;
    }

    public Object getConvertValue() {
        return value;
    }
}
