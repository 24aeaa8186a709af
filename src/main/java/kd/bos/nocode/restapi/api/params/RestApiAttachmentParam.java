/*
 * Extends the REST parameter with map-typed data to carry an attachment request: the action to
 * run, a file name, the raw file bytes and whether the file goes to temporary storage. tempStorage
 * defaults to false.
 */
package kd.bos.nocode.restapi.api.params;

import java.util.Map;

/**
 * 附件入参。
 */
public class RestApiAttachmentParam extends RestApiParam<Map<String, Object>> {

    /**
     * 动作，见 AttachmentAction
     */
    private String action;

    private String filename;

    private byte[] fileData;

    /**
     * 是否临时存储
     */
    private boolean tempStorage;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * Returns the held array itself, so changes made by the caller affect this parameter.
     */
    public byte[] getFileData() {
        return fileData;
    }

    /**
     * Keeps the caller's array without a copy.
     */
    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }

    public boolean isTempStorage() {
        return tempStorage;
    }

    public void setTempStorage(boolean tempStorage) {
        this.tempStorage = tempStorage;
    }
}
