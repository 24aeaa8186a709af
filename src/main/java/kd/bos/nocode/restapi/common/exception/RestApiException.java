/*
 * An unchecked exception that carries the status code to return to the caller. Every constructor
 * without an explicit code uses the ERROR code "999". All paths funnel into the (statusCode,
 * message, cause) constructor. Template constructors first pass the message through format.
 */
package kd.bos.nocode.restapi.common.exception;

import java.util.IllegalFormatException;

import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;

/**
 * REST API 业务异常，携带返回给调用方的状态码。
 */
public class RestApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String statusCode;

    public RestApiException(String message) {
        // The cast makes the null argument a Throwable, so the call reaches the (statusCode,
        // message, cause) constructor.
        this(RestApiErrorCode.ERROR.getStatusCode(), message, (Throwable) null);
    }

    public RestApiException(Throwable cause) {
        // Takes the cause's message as its own; a null cause yields a null message.
        this(RestApiErrorCode.ERROR.getStatusCode(), cause == null ? null : cause.getMessage(), cause);
    }

    public RestApiException(String message, Throwable cause) {
        this(RestApiErrorCode.ERROR.getStatusCode(), message, cause);
    }

    /**
     * @param format 消息模板（%s、%d，%i 视为 %d）
     * @param args   模板参数
     */
    public RestApiException(String format, Object... args) {
        // For example, ("row %i failed", 3) builds the message "row 3 failed".
        this(RestApiErrorCode.ERROR.getStatusCode(), format(format, args), (Throwable) null);
    }

    public RestApiException(String statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public RestApiException(RestApiErrorCode errorCode, String format, Object... args) {
        this(errorCode.getStatusCode(), format(format, args), (Throwable) null);
    }

    public RestApiException(RestApiErrorCode errorCode, String message, Throwable cause) {
        this(errorCode.getStatusCode(), message, cause);
    }

    public String getStatusCode() {
        return statusCode;
    }

    private static String format(String format, Object... args) {
        // With no arguments the template is returned untouched, so a literal "%" in a plain
        // message does not cause a format error.
        if (format == null || args == null || args.length == 0) {
            return format;
        }
        try {
            // "%i" is not a Java format conversion, so it is rewritten to "%d" first.
            return String.format(format.replace("%i", "%d"), args);
        } catch (IllegalFormatException e) {
            // On a bad template or mismatched arguments, the raw template is used as the message
            // instead of throwing while building the exception.
            return format;
        }
    }
}
