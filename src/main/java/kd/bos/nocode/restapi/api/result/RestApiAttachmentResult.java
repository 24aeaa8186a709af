/*
 * Returns the address and file name of an uploaded attachment.
 */
package kd.bos.nocode.restapi.api.result;

/**
 * 附件上传结果。
 */
public class RestApiAttachmentResult {

    /**
     * Address of the stored file, as set by the caller.
     */
    private String url;

    private String filename;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
