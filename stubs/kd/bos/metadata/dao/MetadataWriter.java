// Stand-in for the platform's kd.bos.metadata.dao.MetadataWriter: saves designer metadata of a model type through MetadataDao.
package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractMetadata;

public class MetadataWriter {

    /** @param modelType 元数据的模型类型（都由 MetadataDao 保存） */
    public MetadataWriter(String modelType) {
    }

    /** @param checkVersion 是否校验版本（单进程中不校验） */
    public void save(boolean checkVersion, AbstractMetadata[] metadatas) {
        MetadataDao.save(metadatas);
    }
}
