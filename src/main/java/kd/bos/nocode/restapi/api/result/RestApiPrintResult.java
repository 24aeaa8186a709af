/*
 * Wraps printed output of any type T.
 */
package kd.bos.nocode.restapi.api.result;

/**
 * 打印结果。
 */
public class RestApiPrintResult<T> {

    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
