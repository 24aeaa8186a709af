// Stand-in for the platform's kd.bos.service.attachment.FileItemExt: a file to store, with its source.
package kd.bos.service.attachment;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;

public class FileItemExt extends FileItem {

    private FileSource source;

    public FileItemExt(String fileName, String path, InputStream inputStream) {
        super(fileName, path, inputStream);
    }

    public FileSource getSource() {
        return source;
    }

    public void setSource(FileSource source) {
        this.source = source;
    }
}
