// Stand-in for the platform's kd.bos.fileservice.FileItem: a file to store (name, path, content, owning app and form).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;

public class FileItem {
    private final String fileName;
    private String path;
    private final InputStream inputStream;
    private String appId;
    private String fId;
    private boolean createNewFileWhenExists;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getFileName() { return fileName; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public InputStream getInputStream() { return inputStream; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getFId() { return fId; }
    public void setFId(String fId) { this.fId = fId; }
    public boolean isCreateNewFileWhenExists() { return createNewFileWhenExists; }
    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) { this.createNewFileWhenExists = createNewFileWhenExists; }

    public void close() {
        try {
            inputStream.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
