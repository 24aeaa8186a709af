// Stand-in for the platform's kd.bos.fileservice.extension.FileServiceExtFactory: the attachment file-service extension.
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {

    private static final FileServiceExt ATTACH = new FileServiceExt();

    public static FileServiceExt getAttachFileServiceExt() {
        return ATTACH;
    }
}
