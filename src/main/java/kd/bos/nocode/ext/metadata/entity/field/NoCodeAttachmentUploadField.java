package kd.bos.nocode.ext.metadata.entity.field;

/**
 * 附件字段
 */
public class NoCodeAttachmentUploadField {
}
