/*
 * Lists the action codes the attachment interface accepts; "upload" is the only one.
 */
package kd.bos.nocode.restapi.common.constant;

/**
 * 附件接口支持的动作。
 */
public enum AttachmentAction {

    UPLOAD("upload"),
    ;

    private final String code;

    AttachmentAction(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
