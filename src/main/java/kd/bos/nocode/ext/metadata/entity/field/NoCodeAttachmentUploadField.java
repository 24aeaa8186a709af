/*
 * Attachment field that reports, through the attachment interface, the side table holding its
 * files; createDynamicProperty returns a new attachment property each call.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;

/**
 * 附件字段：附件存在字段自己的附表（tableName）
 */
public class NoCodeAttachmentUploadField extends AbstractNoCodeField<NoCodeAttachmentProp> implements IAttachmentField {

    /**
     * Null until set.
     */
    private String tableName;

    @Override
    public NoCodeAttachmentProp createDynamicProperty() {
        return new NoCodeAttachmentProp();
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
