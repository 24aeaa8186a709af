/*
 * Describes the outcome for one submitted row: its id and bill number, its index in the submitted
 * data, whether it saved, whether it was an add or an update, the errors it hit and a free-form
 * extra map. Errors and extra start empty.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 保存结果中的一行。
 */
public class RestApiSaveItemData {

    private String id;

    /**
     * 单据编号
     */
    private String number;

    /**
     * 在提交数据中的序号
     */
    private Integer billIndex;

    /**
     * 是否保存成功
     */
    private boolean billStatus;

    /**
     * Add 或 Update
     */
    private String type;

    /**
     * One entry per failure; addError appends, and setErrors replaces the whole list.
     */
    private List<RestApiSaveRowErrorData> errors = new ArrayList<>();

    /**
     * 附加信息
     */
    private Map<String, Object> extra = new HashMap<>();

    /**
     * 把异常信息记为本行的错误
     */
    public void addError(Throwable e) {
        // Each call adds a new error entry with exactly one message and no entity key. The
        // exception must not be null, because its getMessage() is read.
        RestApiSaveRowErrorData error = new RestApiSaveRowErrorData();
        // When an exception has no message, its toString() is used instead, so new
        // NullPointerException() is recorded as "java.lang.NullPointerException" and never as
        // null.
        error.getRowMsg().add(e.getMessage() == null ? e.toString() : e.getMessage());
        errors.add(error);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Integer getBillIndex() {
        return billIndex;
    }

    public void setBillIndex(Integer billIndex) {
        this.billIndex = billIndex;
    }

    public boolean isBillStatus() {
        return billStatus;
    }

    public void setBillStatus(boolean billStatus) {
        this.billStatus = billStatus;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<RestApiSaveRowErrorData> getErrors() {
        return errors;
    }

    public void setErrors(List<RestApiSaveRowErrorData> errors) {
        this.errors = errors;
    }

    /**
     * There is no setter; callers add entries to this live map.
     */
    public Map<String, Object> getExtra() {
        return extra;
    }
}
