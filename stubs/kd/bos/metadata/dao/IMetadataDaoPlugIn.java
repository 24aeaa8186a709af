// Stand-in for the platform's kd.bos.metadata.dao.IMetadataDaoPlugIn: the hooks MetadataDao calls for a model type's metadata:
// setDesignMeta before the design rows are written, save after, then saveRuntimeMeta (build and store the runtime metadata),
// getBuildErrors; delete when the form is deleted.
package kd.bos.metadata.dao;

import java.util.List;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.exception.ErrorInfo;

public interface IMetadataDaoPlugIn {

    void setDesignMeta(AbstractMetadata metadata, DesignMeta designMeta);

    void save(AbstractMetadata[] metadatas);

    default void saveRuntimeMeta(AbstractMetadata[] metadatas) {
    }

    List<ErrorInfo> getBuildErrors(AbstractMetadata[] metadatas);

    void delete(String id);
}
