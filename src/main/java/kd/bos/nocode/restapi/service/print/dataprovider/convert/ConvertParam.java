/*
 * Carries one field's conversion input through BaseConvert and its subclasses: the property, its
 * value, the row it came from and a small map of extra options such as ExtParam entries. Property
 * and value can be replaced after construction, while the row stays fixed.
 */
package kd.bos.nocode.restapi.service.print.dataprovider.convert;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 字段转打印值的入参：字段、值、所在数据行、扩展参数（图片打印方式等）。
 */
public class ConvertParam {
    private IDataEntityProperty property;
    private Object value;
    private DynamicObject currDynObj;
    private Map<String, Object> extParam = new HashMap<>(4);

    public ConvertParam(IDataEntityProperty property, Object value, DynamicObject currDynObj) {
        this.property = property;
        this.value = value;
        this.currDynObj = currDynObj;
    }

    public ConvertParam copy() {
        ConvertParam copy = new ConvertParam(property, value, currDynObj);
        // The extra map is copied into a new HashMap, so options put on the copy do not reach the
        // original; property, value and row are shared by reference.
        copy.extParam = new HashMap<>(extParam);
        return copy;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public DynamicObject getCurrDynObj() {
        return currDynObj;
    }

    /**
     * Returns the live map, so callers add options by putting into it directly.
     */
    public Map<String, Object> getExtParam() {
        return extParam;
    }
}
