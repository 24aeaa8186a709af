// Stand-in for the platform's kd.bos.entity.property.AttachmentProp: an attachment field (one row per attachment).
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {
}
