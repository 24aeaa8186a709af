/*
 * Returns a preview of data to be imported, together with a row count, a flag saying whether the
 * data has errors, and a prompt message for the user.
 */
package kd.bos.nocode.restapi.api.result.customimportresult;

/**
 * 自定义导入预览结果。
 */
public class RestApiImportPreviewResult {

    /**
     * 预览数据（Excel 按 sheet 的行映射，或 CSV 数据）
     */
    private Object importpreviewData;

    /**
     * Count of data rows, set by the producer and not derived from the preview object.
     */
    private int totalCount;

    /**
     * 数据是否有错
     */
    private boolean importDataError;

    /**
     * Text to show the user, typically when importDataError is true.
     */
    private String promptMessage;

    /**
     * Typed as Object because it may hold either per-sheet row maps or CSV data; callers must
     * check the actual type.
     */
    public Object getImportpreviewData() {
        return importpreviewData;
    }

    public void setImportpreviewData(Object importpreviewData) {
        this.importpreviewData = importpreviewData;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public boolean isImportDataError() {
        return importDataError;
    }

    public void setImportDataError(boolean importDataError) {
        this.importDataError = importDataError;
    }

    public String getPromptMessage() {
        return promptMessage;
    }

    public void setPromptMessage(String promptMessage) {
        this.promptMessage = promptMessage;
    }
}
