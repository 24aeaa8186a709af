/*
 * Holds one row's mapping state like CsvRowInfo, but keys its cells by string in a map of
 * CellMappingInformation instead of an ordered list. It also carries an operation id, an error
 * flag, a row number and a row error message.
 */
package kd.bos.nocode.restapi.service.customimport.mapping;

import java.io.Serializable;
import java.util.Map;

/**
 * 映射每个Excel行映射信息
 */
public class ExcelRowMappingInformation implements Serializable {

    /**
     * 单元格对象集合
     */
    private Map<String, CellMappingInformation> cellInfos;

    /**
     * 数据操作Id
     */
    private String billId;

    /**
     * 错误标志
     */
    private boolean error;

    /**
     * 行序号
     */
    private String rowSeq;

    /**
     * 错误信息
     */
    private String rowErrMsg;

    /**
     * Leaves cellInfos null until a map is given through the setter.
     */
    public ExcelRowMappingInformation() {
    }

    /**
     * Keeps the given map itself, so later changes to that map show through this row.
     */
    public ExcelRowMappingInformation(Map<String, CellMappingInformation> cellInfos) {
        this.cellInfos = cellInfos;
    }

    public Map<String, CellMappingInformation> getCellInfos() {
        return cellInfos;
    }

    public void setCellInfos(Map<String, CellMappingInformation> cellInfos) {
        this.cellInfos = cellInfos;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getRowSeq() {
        return rowSeq;
    }

    public void setRowSeq(String rowSeq) {
        this.rowSeq = rowSeq;
    }

    public String getRowErrMsg() {
        return rowErrMsg;
    }

    public void setRowErrMsg(String rowErrMsg) {
        this.rowErrMsg = rowErrMsg;
    }
}
