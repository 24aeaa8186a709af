// Stand-in for the platform's kd.bos.fileservice.FileServiceFactory: the file service.
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService SERVICE = new FileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return SERVICE;
    }

    /** Images are kept by the same file service. */
    public static FileService getImageFileService() {
        return SERVICE;
    }
}
