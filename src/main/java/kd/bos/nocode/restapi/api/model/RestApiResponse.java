/*
 * Wraps response data of any type with an HTTP status; the status starts at 200 and data stays
 * null until set.
 */
package kd.bos.nocode.restapi.api.model;

/**
 * 接口响应内容。
 *
 * @param <T> 结果数据类型
 */
public class RestApiResponse<T> {

    private int httpStatus = 200;

    private T data;

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
