/*
 * Wraps the outcome of a service call: a success flag, the typed response, the elapsed
 * milliseconds, a status code, a message and the causing exception. The factories fill these
 * consistently. Success always gets code "0" with no message or exception. Failure gets the code
 * and message supplied, or the generic ERROR pair when built through of(false, ...).
 */
package kd.bos.nocode.restapi.api.result;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;

/**
 * 服务执行结果：是否成功、响应内容、耗时、状态码与提示。
 *
 * @param <T> 响应数据类型
 */
public class RestApiServiceData<T> {

    /**
     * 成功时的状态码
     */
    public static final String SUCCESS_CODE = "0";

    /**
     * 是否成功
     */
    private boolean status;

    private RestApiResponse<T> response;

    /**
     * 服务耗时（毫秒）
     */
    private long costTime;

    /**
     * "0" on success; on failure, whatever code the factory received, such as "999" from of(false,
     * ...).
     */
    private String statusCode;

    private String message;

    private Throwable exception;

    /**
     * Sets all fields directly, with no check that status agrees with statusCode; the factories
     * keep the two in step.
     */
    public RestApiServiceData(boolean status, RestApiResponse<T> response, long costTime, String statusCode,
                              String message, Throwable exception) {
        this.status = status;
        this.response = response;
        this.costTime = costTime;
        this.statusCode = statusCode;
        this.message = message;
        this.exception = exception;
    }

    /**
     * Message and exception stay null on success.
     */
    public static <T> RestApiServiceData<T> ofTrue(RestApiResponse<T> response, long costTime) {
        return new RestApiServiceData<>(true, response, costTime, SUCCESS_CODE, null, null);
    }

    /**
     * The cost is end minus start, so a start of 1000 and an end of 1250 give a costTime of 250.
     */
    public static <T> RestApiServiceData<T> ofTrue(RestApiResponse<T> response, long startTime, long endTime) {
        return ofTrue(response, endTime - startTime);
    }

    public static <T> RestApiServiceData<T> ofFalse(String statusCode, String message, RestApiResponse<T> response,
                                                    long costTime) {
        // The exception is always null here; only the public constructor can set it.
        return new RestApiServiceData<>(false, response, costTime, statusCode, message, null);
    }

    /**
     * 按 success 生成成功或失败（状态码 {@link RestApiErrorCode#ERROR}）的结果
     */
    public static <T> RestApiServiceData<T> of(boolean success, RestApiResponse<T> response, long costTime) {
        if (success) {
            return ofTrue(response, costTime);
        }
        // A failed result built here always carries code "999" and the message "操作失败" from
        // RestApiErrorCode.ERROR.
        return ofFalse(RestApiErrorCode.ERROR.getStatusCode(), RestApiErrorCode.ERROR.getMessage(), response, costTime);
    }

    public boolean isStatus() {
        return status;
    }

    public RestApiResponse<T> getResponse() {
        return response;
    }

    public long getCostTime() {
        return costTime;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * 导致失败的异常，只供服务端使用，不写入 JSON
     */
    @JSONField(serialize = false)
    public Throwable getException() {
        return exception;
    }
}
