// Stand-in for the platform's kd.bos.exception.KDException: a platform error with an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode == null ? null : args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }

    /** With the error that caused it. */
    public KDException(ErrorCode errorCode, Throwable cause, Object... args) {
        this(errorCode, args);
        initCause(cause);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        this(errorCode, args);
        initCause(cause);
    }

    public KDException(String message) {
        super(message);
        this.errorCode = null;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
