/*
 * Immutable pair of a record's primary key and the error message for that record.
 */
package kd.bos.nocode.restapi.service.batch.pojo;

/**
 * 一条数据的批量处理错误
 */
public class ErrorInfo {

    private final Object id;

    private final String message;

    public ErrorInfo(Object id, String message) {
        this.id = id;
        this.message = message;
    }

    public Object getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
