/*
 * Describes the outcome of a filter-based operation on one row: its id, its bill number, its
 * position in the list, whether the operation succeeded, and the failure messages as plain
 * strings.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.List;

/**
 * 按条件操作的结果中的一行。
 */
public class RestBaseFilterItemData {

    private String id;

    /**
     * 单据编号
     */
    private String number;

    /**
     * 在列表中的行号
     */
    private Integer billIndex;

    /**
     * 是否操作成功
     */
    private boolean billStatus;

    /**
     * Plain message strings, unlike the structured per-entity errors of a save result; the list
     * starts empty.
     */
    private List<String> errors = new ArrayList<>();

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

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }
}
