/*
 * Pairs each error case with a status code text and a default message; RestApiException and
 * RestApiServiceData take both values from it.
 */
package kd.bos.nocode.restapi.common.constant;

/**
 * REST API 错误码：statusCode 写入 {@code RestApiServiceData.statusCode}，message 为默认提示。
 */
public enum RestApiErrorCode {

    DATA_INVALID("400", "数据不合法"),
    DATA_NOTFOUND("404", "数据不存在"),
    DATA_DUPLICATE("409", "数据重复"),
    HTTP_INTERNAL_ERROR("500", "服务器内部错误"),
    /**
     * The fallback used wherever no specific code is given, both by RestApiException and by
     * RestApiServiceData.of(false, ...).
     */
    ERROR("999", "操作失败"),
    ;

    private final String statusCode;

    private final String message;

    RestApiErrorCode(String statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
