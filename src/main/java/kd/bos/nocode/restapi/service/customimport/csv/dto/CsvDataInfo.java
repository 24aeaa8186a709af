/*
 * Holds one parse result or one page of it: the header row, the data rows and a total count that
 * is set separately from the rows.
 */
package kd.bos.nocode.restapi.service.customimport.csv.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 解析数据存储对象
 */
public class CsvDataInfo implements Serializable {

    private int totalRow;

    /**
     * 表头对象
     */
    private CsvRowInfo importHead;

    /**
     * 行对象集合
     */
    private final List<CsvRowInfo> importRows = new ArrayList<>();

    public int getTotalRow() {
        return totalRow;
    }

    public void setTotalRow(int totalRow) {
        this.totalRow = totalRow;
    }

    public CsvRowInfo getImportHead() {
        return importHead;
    }

    public void setImportHead(CsvRowInfo importHead) {
        this.importHead = importHead;
    }

    public List<CsvRowInfo> getImportRows() {
        return importRows;
    }

    /**
     * Appends to the existing list instead of replacing it, so a second call adds to the rows
     * already held.
     */
    public void setImportRows(List<CsvRowInfo> importRows) {
        this.importRows.addAll(importRows);
    }
}
