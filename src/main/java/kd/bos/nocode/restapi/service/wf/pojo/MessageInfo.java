/*
 * Mutable bean for one message-centre message. It carries the text, creation date, type, source
 * and read state. It also holds the workflow identifiers that tie the message back to its record
 * and process: entity, business key, process instance and definition, node, activity and app.
 * Every field has a plain getter and setter with no checks.
 */
package kd.bos.nocode.restapi.service.wf.pojo;

import java.util.Date;

import kd.bos.nocode.constant.MessageType;

/**
 * 消息中心的一条消息
 */
public class MessageInfo {

    private String id;
    private String content;
    private Date createDate;
    private MessageType type;
    private String source;
    /** read / unread */
    private String readState;
    private String entityNumber;
    private String businessKey;
    /**
     * Process instance and definition ids are held as plain strings, next to the record-level
     * entityNumber and businessKey.
     */
    private String procInstId;
    private String procDefId;
    /**
     * Node-level counterparts of businessKey and entityNumber, kept separately from the
     * record-level pair.
     */
    private String nodeBusinessKey;
    private String nodeEntityNumber;
    private String activityId;
    private String appId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getCreateDate() {
        return createDate;
    }

    /**
     * Stores the given Date object itself, not a copy, so changing that object afterwards also
     * changes this message's date; getCreateDate returns the stored object in the same way.
     */
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getReadState() {
        return readState;
    }

    /**
     * Any string is accepted; nothing limits it to read or unread.
     */
    public void setReadState(String readState) {
        this.readState = readState;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getProcInstId() {
        return procInstId;
    }

    public void setProcInstId(String procInstId) {
        this.procInstId = procInstId;
    }

    public String getProcDefId() {
        return procDefId;
    }

    public void setProcDefId(String procDefId) {
        this.procDefId = procDefId;
    }

    public String getNodeBusinessKey() {
        return nodeBusinessKey;
    }

    public void setNodeBusinessKey(String nodeBusinessKey) {
        this.nodeBusinessKey = nodeBusinessKey;
    }

    public String getNodeEntityNumber() {
        return nodeEntityNumber;
    }

    public void setNodeEntityNumber(String nodeEntityNumber) {
        this.nodeEntityNumber = nodeEntityNumber;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
