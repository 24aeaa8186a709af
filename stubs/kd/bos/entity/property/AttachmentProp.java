// Stand-in for the platform's kd.bos.entity.property.AttachmentProp: an attachment field (not imported).
package kd.bos.entity.property;

public class AttachmentProp extends TextProp {
}
