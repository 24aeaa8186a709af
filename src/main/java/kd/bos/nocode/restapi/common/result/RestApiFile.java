/*
 * Holds a file as a name and its full content in memory as a byte array.
 */
package kd.bos.nocode.restapi.common.result;

/**
 * 以字节内容传递的文件。
 */
public class RestApiFile {

    /**
     * Name only; the class does not check it against the bytes.
     */
    private String fileName;

    private byte[] fileData;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public byte[] getFileData() {
        return fileData;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }
}
