// Stand-in for the platform's kd.bos.metadata.dao.MetadataReader: designer metadata read from its design table.
package kd.bos.metadata.dao;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.metadata.AbstractMetadata;

public class MetadataReader {

    private String appGroup;

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public AbstractMetadata readMeta(String id, IDataEntityType designMetaType, boolean runtime) {
        return MetadataDao.readMeta(id, "t_meta_entitydesign".equalsIgnoreCase(designMetaType.getAlias()) ? MetaCategory.Entity : MetaCategory.Form);
    }
}
