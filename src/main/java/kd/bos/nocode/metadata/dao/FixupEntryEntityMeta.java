/*
 * Fills gaps in the entry entities of entity metadata. A missing parent id, table name, entry
 * primary-key column or sequence column gets a default, and the metadata index is rebuilt
 * afterwards.
 */
package kd.bos.nocode.metadata.dao;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.form.FormMetadata;

/**
 * 修正分录实体：设计器新建的分录没有挂到单据头、没有表名或主键列时补上
 */
public class FixupEntryEntityMeta {

    private FixupEntryEntityMeta() {
    }

    protected static void fixup(FormMetadata formMeta, EntityMetadata entityMeta) {
        // A null metadata is left alone and no index is built.
        if (entityMeta == null) {
            return;
        }
        MainEntity<?> root = entityMeta.getRootEntity();
        int idx = 0;
        for (Entity<?, ?> entity : entityMeta.getEntitys()) {
            if (!(entity instanceof EntryEntity)) {
                continue;
            }
            // idx counts only entry entities and starts at 1, so with root table tk_x an unnamed
            // first entry gets tk_x_e1 and the third entry gets tk_x_e3, even when earlier entries
            // already have names.
            idx++;
            EntryEntity<?> entry = (EntryEntity<?>) entity;
            if (StringUtils.isBlank(entry.getParentId())) {
                entry.setParentId(root.getId());
            }
            // No table name is derived when the root has none either, so the entry stays blank.
            if (StringUtils.isBlank(entry.getTableName()) && StringUtils.isNotBlank(root.getTableName())) {
                entry.setTableName(root.getTableName() + "_e" + idx);
            }
            if (StringUtils.isBlank(entry.getEntryPkFieldName())) {
                entry.setEntryPkFieldName("FEntryId");
            }
            if (StringUtils.isBlank(entry.getSeqFieldName())) {
                entry.setSeqFieldName("FSeq");
            }
        }
        // Runs once after all entries are handled, and also when there are none.
        entityMeta.createIndex();
    }
}
