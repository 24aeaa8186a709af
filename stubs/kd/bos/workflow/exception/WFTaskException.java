// Stand-in for the platform's kd.bos.workflow.exception.WFTaskException: a task that can't be handled (with its error code).
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class WFTaskException extends KDException {

    public WFTaskException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
