/*
 * Thrown when a flow node fails and the flow must stop; it wraps the original failure.
 */
package kd.bos.nocode.restapi.common.exception;

/**
 * 流程节点执行失败且要求终止流程时抛出。
 */
public class TerminateFlowException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TerminateFlowException(Throwable cause) {
        // Takes the cause's message as its own; a null cause gives a null message.
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
