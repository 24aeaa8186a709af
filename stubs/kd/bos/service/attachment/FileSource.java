// Stand-in for the platform's kd.bos.service.attachment.FileSource: where a stored file comes from.
package kd.bos.service.attachment;

public enum FileSource {
    PICTURE_FIELD
}
