/*
 * Holds one handler shown in an approval record: id, name and avatar. The values are set only
 * through the constructor and read through getters, with no setters.
 */
package kd.bos.nocode.restapi.api.model;

/**
 * 审批记录中的处理人。
 */
public class ApproverInfo {

    private String handlerId;

    private String handlerName;

    /**
     * 头像地址
     */
    private String avatar;

    public ApproverInfo(String handlerId, String handlerName, String avatar) {
        this.handlerId = handlerId;
        this.handlerName = handlerName;
        this.avatar = avatar;
    }

    public String getHandlerId() {
        return handlerId;
    }

    public String getHandlerName() {
        return handlerName;
    }

    public String getAvatar() {
        return avatar;
    }
}
