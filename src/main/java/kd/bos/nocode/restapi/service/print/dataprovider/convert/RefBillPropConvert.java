/*
 * Prints one referenced bill by reading its display property from the DynamicObject value and
 * passing that text to deDesensitive. The display property is resolved on the reference's complex
 * type when that type exists.
 */
package kd.bos.nocode.restapi.service.print.dataprovider.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.print.core.data.field.Field;

public class RefBillPropConvert extends BaseConvert {

    @Override
    Field convertToField(ConvertParam param) {
        Object value = param.getValue();
        NoCodeRefBillProp property = (NoCodeRefBillProp) param.getProperty();
        String displayProp = property.getDisplayProp();
        IDataEntityType complexType = property.getComplexType();
        IDataEntityProperty disProp = null;
        if(complexType!=null){
            disProp = (IDataEntityProperty) complexType.getProperties().get(displayProp);
        }
        // Empty values are passed through unchanged, so deDesensitive decides what they print as.
        if (ObjectUtils.isEmpty(value)) {
            return deDesensitive(disProp,value);
        }
        DynamicObject dynamicObject = (DynamicObject) value;
        // The value must be a DynamicObject, and the display property is read from it by name.
        String v = (String) dynamicObject.getString(displayProp);
        return deDesensitive(disProp,v);
    }
}
