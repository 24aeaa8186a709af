// Stand-in for the platform's kd.bos.entity.property.PictureProp: a picture field holding its images as a JSON list.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class PictureProp extends FieldProp implements ISimpleProperty {

    @Override
    public String getColumnType() {
        return "text";
    }
}
