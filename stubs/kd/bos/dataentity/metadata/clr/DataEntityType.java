// Stand-in for the platform's kd.bos.dataentity.metadata.clr.DataEntityType: the entity type of a plain Java class.
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityType implements IDataEntityType {

    private final Class<?> javaType;

    public DataEntityType(Class<?> javaType) {
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    @Override
    public String getName() {
        return javaType.getSimpleName();
    }

    @Override
    public String getAlias() {
        return null;
    }
}
