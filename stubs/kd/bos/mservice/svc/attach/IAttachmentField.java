// Stand-in for the platform's kd.bos.mservice.svc.attach.IAttachmentField: a field whose attachments are in a side table.
package kd.bos.mservice.svc.attach;

public interface IAttachmentField {

    String getTableName();
}
