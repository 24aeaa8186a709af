package kd.bos.nocode.constant;

/**
 * 消息中心的消息类型
 */
public enum MessageType {
    /** 流程通知节点发出的消息 */
    WF_MESSAGE_NODE,
    /** 待处理的流程任务 */
    WF_TO_HANDLED_TASK
}
