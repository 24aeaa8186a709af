// Stand-in for the platform's kd.bos.entity.plugin.ImportLogger: one import file's counts and row-numbered messages.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {

    /** 一条日志：行号（从 0 起）与信息 */
    public static class ImportLog {
        public int rowNum;
        public String msg;

        ImportLog(int rowNum, String msg) {
            this.rowNum = rowNum;
            this.msg = msg;
        }

        public int getRowNum() { return rowNum; }
        public String getMsg() { return msg; }
    }

    private final String url;
    private int rowIndex;
    private int lastRowIndex;
    private int total;
    private int failed;
    private int totalRow;
    private List<int[]> delRows = new ArrayList<>();
    /** 日志全部放在第 0 页 */
    private final Map<Integer, List<ImportLog>> logCache = new LinkedHashMap<>();

    public ImportLogger(String url) {
        this.url = url;
    }

    public String getUrl() { return url; }
    public int getRowIndex() { return rowIndex; }
    public void setRowIndex(int rowIndex) { this.rowIndex = rowIndex; }
    public int getLastRowIndex() { return lastRowIndex; }
    public void setLastRowIndex(int lastRowIndex) { this.lastRowIndex = lastRowIndex; }
    public int getTotal() { return total; }
    public void setTotal(int total) { this.total = total; }
    public int getFailed() { return failed; }
    public int getTotalRow() { return totalRow; }
    public List<int[]> getDelRows() { return delRows; }
    public void setDelRows(List<int[]> delRows) { this.delRows = delRows; }
    public Map<Integer, List<ImportLog>> getLogCache() { return logCache; }

    public ImportLogger setFailed(int failed) {
        this.failed = failed;
        return this;
    }

    public ImportLogger log(Integer rowNum, String msg) {
        logCache.computeIfAbsent(0, k -> new ArrayList<>()).add(new ImportLog(rowNum, msg));
        return this;
    }

    public ImportLogger log(Integer rowNum, Throwable e) {
        return log(rowNum, String.valueOf(e));
    }

    public ImportLogger fail() {
        return fail(1);
    }

    public ImportLogger fail(int count) {
        failed += count;
        return this;
    }

    /** 一个失败的数据包计入总行数 */
    public ImportLogger tick() {
        totalRow++;
        return this;
    }

    public void signTotalRow(int rows) {
        totalRow += rows;
    }
}
