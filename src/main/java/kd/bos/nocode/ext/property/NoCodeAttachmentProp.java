package kd.bos.nocode.ext.property;

import kd.bos.entity.property.AttachmentProp;

/**
 * 无代码附件字段：每个附件一行，fbasedataid 引用附件（bd_attachment）
 */
public class NoCodeAttachmentProp extends AttachmentProp {
}
