/*
 * Lists the action codes the image interface accepts; "upload" is the only one.
 */
package kd.bos.nocode.restapi.common.constant;

/**
 * 图片接口支持的动作。
 */
public enum ImageAction {

    UPLOAD("upload"),
    ;

    private final String code;

    ImageAction(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
