// Stand-in for the platform's kd.bos.metadata.dao.MsMetadataDaoFacade: the hooks other services add around a runtime-metadata
// save (none in the stand-in).
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MsMetadataDaoFacade {

    public void beforeSaveRuntimeMeta(IMetadataDaoPlugIn plugIn, FormMetadata formMeta) {
    }

    public void afterSaveRuntimeMeta(IMetadataDaoPlugIn plugIn, FormMetadata formMeta) {
    }

    public void beforeBeforeTransaction(IMetadataDaoPlugIn plugIn, FormMetadata formMeta, EntityMetadata entityMeta) {
    }

    public void beforeEndTransaction(IMetadataDaoPlugIn plugIn, FormMetadata formMeta, EntityMetadata entityMeta) {
    }
}
