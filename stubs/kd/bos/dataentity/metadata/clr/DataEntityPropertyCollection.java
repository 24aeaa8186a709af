// Stand-in for the platform's kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection: the properties of a type, in order.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    /** 按名称取属性，没有时为 null */
    public IDataEntityProperty get(String name) {
        return stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
