/*
 * Carries an image request: the action code, the file name and the raw image bytes, plus two
 * storage flags and thumbnail settings. It also inherits the shared app, form, share and request
 * fields from RestApiParam, with the request body typed as a string-keyed map. Both boolean flags
 * default to false when unset.
 */
package kd.bos.nocode.restapi.api.params;

import java.util.Map;

/**
 * 图片入参。
 */
public class RestApiImageParam extends RestApiParam<Map<String, Object>> {

    /**
     * 动作，见 ImageAction
     */
    private String action;

    private String filename;

    /**
     * The setter and getter keep and hand out this same array, so changing the array after
     * setFileData also changes what later readers get.
     */
    private byte[] fileData;

    /**
     * 是否不压缩
     */
    private boolean unCompressPic;

    /**
     * 是否加密存储
     */
    private boolean encryptStorage;

    /**
     * 缩略图参数（JSON 数组文本），为空时用默认参数
     */
    private String thumbParam;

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

    public byte[] getFileData() {
        return fileData;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }

    public boolean isUnCompressPic() {
        return unCompressPic;
    }

    public void setUnCompressPic(boolean unCompressPic) {
        this.unCompressPic = unCompressPic;
    }

    public boolean isEncryptStorage() {
        return encryptStorage;
    }

    public void setEncryptStorage(boolean encryptStorage) {
        this.encryptStorage = encryptStorage;
    }

    public String getThumbParam() {
        return thumbParam;
    }

    public void setThumbParam(String thumbParam) {
        this.thumbParam = thumbParam;
    }
}
