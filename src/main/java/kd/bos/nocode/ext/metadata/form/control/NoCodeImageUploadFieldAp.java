/*
 * Image field control that carries its own size limit.
 */
package kd.bos.nocode.ext.metadata.form.control;

/**
 * 图片字段的控件：图片大小上限（MB），优先于字段上的设置
 */
public class NoCodeImageUploadFieldAp extends NoCodeFieldAp {

    /**
     * Stored as text, not as a number; "10" applies when the metadata sets nothing.
     */
    private String fileMaxSize = "10";

    public String getFileMaxSize() {
        return fileMaxSize;
    }

    public void setFileMaxSize(String fileMaxSize) {
        this.fileMaxSize = fileMaxSize;
    }
}
