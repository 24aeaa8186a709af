/*
 * Describes an uploaded import file: the names of its sheets, a preview of the first sheet, and a
 * row count.
 */
package kd.bos.nocode.restapi.api.result.customimportresult;

import java.util.List;

/**
 * 导入文件的 sheet 信息与首个 sheet 的预览。
 */
public class RestApiSheetResult {

    /**
     * Null until set; for a file without sheets it may stay unset.
     */
    private List<String> sheetNames;

    /**
     * 预览数据（Excel 按 sheet 的行映射，或 CSV 数据）
     */
    private Object previewData;

    /**
     * Row count set by the producer, not computed from the preview.
     */
    private int totalCount;

    public List<String> getSheetNames() {
        return sheetNames;
    }

    public void setSheetNames(List<String> sheetNames) {
        this.sheetNames = sheetNames;
    }

    public Object getPreviewData() {
        return previewData;
    }

    public void setPreviewData(Object previewData) {
        this.previewData = previewData;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
