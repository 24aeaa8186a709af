/*
 * Holds one CSV cell: its column position and text, plus fields for the bill field it maps to, a
 * referenced entity, a select value, error state and two flags. The reader fills only seq and
 * cellValue, and the other fields keep null or false until set elsewhere.
 */
package kd.bos.nocode.restapi.service.customimport.csv.dto;

import java.io.Serializable;

/**
 * 单元格对象
 */
public class CsvCellInfo implements Serializable {

    /**
     * Leaves every field null or false.
     */
    public CsvCellInfo() {
    }

    /**
     * 序号
     */
    private String seq;

    /**
     * 对应的字段标识
     */
    private String billFieldId;

    /**
     * 字段值
     */
    private String cellValue;

    /**
     * 错误信息
     */
    private String errMessage;

    /**
     * 是否有错误
     */
    private boolean error;

    /**
     * 引用实体
     */
    private String refBillId;

    /**
     * 选择字段的selectValue
     */
    private String selectValue;

    /**
     * 数据是否需要自动匹配sup相关参数
     */
    private boolean dataAutoOptions;

    /**
     * 是否计算行错误
     */
    private boolean rowTag;

    /**
     * Sets only position, value and rowTag; columnSeq is stored as seq, and the rest stay null or
     * false.
     */
    public CsvCellInfo(String columnSeq, String cellValue, boolean rowTag) {
        this.seq = columnSeq;
        this.cellValue = cellValue;
        this.rowTag = rowTag;
    }

    /**
     * As filled by the reader, the column's offset from the start column as a string, so the first
     * kept column is "0".
     */
    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getBillFieldId() {
        return billFieldId;
    }

    public void setBillFieldId(String billFieldId) {
        this.billFieldId = billFieldId;
    }

    /**
     * Raw CSV text, which may be an empty string because the reader copies cells unchanged.
     */
    public String getCellValue() {
        return cellValue;
    }

    public void setCellValue(String cellValue) {
        this.cellValue = cellValue;
    }

    public String getErrMessage() {
        return errMessage;
    }

    public void setErrMessage(String errMessage) {
        this.errMessage = errMessage;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getRefBillId() {
        return refBillId;
    }

    public void setRefBillId(String refBillId) {
        this.refBillId = refBillId;
    }

    public String getSelectValue() {
        return selectValue;
    }

    public boolean isDataAutoOptions() {
        return dataAutoOptions;
    }

    public void setDataAutoOptions(boolean dataAutoOptions) {
        this.dataAutoOptions = dataAutoOptions;
    }

    public void setSelectValue(String selectValue) {
        this.selectValue = selectValue;
    }

    public boolean isRowTag() {
        return rowTag;
    }

    public void setRowTag(boolean rowTag) {
        this.rowTag = rowTag;
    }
}
