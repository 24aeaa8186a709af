/*
 * Loads the bills referenced by a multi-reference value and prints each bill's display property,
 * passing the list to deDesensitiveList together with the display property resolved on the
 * referenced bill type. A null value, or no loaded bills, goes to deDesensitive with null instead.
 */
package kd.bos.nocode.restapi.service.print.dataprovider.convert;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.print.core.data.field.Field;

public class MulRefBillPropConvert extends BaseConvert {
    @Override
    Field convertToField(ConvertParam param) {
        Object value = param.getValue();
        NoCodeMulRefBillProp property = (NoCodeMulRefBillProp) param.getProperty();
        String displayProp = property.getDisplayProp();
        IDataEntityType disPropEntityType = property.getBillEntityType();
        // disProp stays null when the property has no bill entity type, and is still passed on.
        IDataEntityProperty disProp = null;
        if(disPropEntityType!=null){
            disProp = (IDataEntityProperty) disPropEntityType.getProperties().get(displayProp);
        }

        if(value==null){
            return deDesensitive(disProp,null);
        }
        

        // The raw value is turned into a string with String.valueOf and passed with the display
        // property name to the loader.
        DynamicObject[] dynamicObjects = property.loadRefBillObjects(String.valueOf(value), displayProp);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return deDesensitive(disProp,null);
        }
        List<String> res = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Adds one string per loaded bill, in array order.
            res.add(dynamicObject.getString(displayProp));
        }
        return deDesensitiveList(disProp,res);
    }
}
