/*
 * Holds one CSV row as an ordered list of cells, with a row number and fields for an operation id
 * and a row error that the reader leaves unset.
 */
package kd.bos.nocode.restapi.service.customimport.csv.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * csv行对象
 */
public class CsvRowInfo implements Serializable {

    /**
     * 单元格对象集合
     */
    private List<CsvCellInfo> cellInfos = new ArrayList<>();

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

    public List<CsvCellInfo> getCellInfos() {
        return cellInfos;
    }

    /**
     * Replaces the list reference with the caller's own list, whereas CsvDataInfo.setImportRows
     * appends to its own list.
     */
    public void setCellInfos(List<CsvCellInfo> cellInfos) {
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

    /**
     * In the reader, the offset from the header row as a string, with the header at "0".
     */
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
