/*
 * Sums up a filter-based operation: total, success and failure counts, the filter that was
 * applied, and one item per affected row.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.List;

/**
 * 按条件操作（删除、状态转换、批量处理）的结果。
 */
public class RestBaseFilterResult {

    /**
     * The three counts are set separately; the class does not enforce that success plus failure
     * equals the total.
     */
    private long totalCount;

    private long successCount;

    private long failCount;

    /**
     * 实际使用的过滤条件
     */
    private String filter;

    /**
     * Starts empty, so an operation that matched no rows returns an empty list.
     */
    private List<RestBaseFilterItemData> result = new ArrayList<>();

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(long successCount) {
        this.successCount = successCount;
    }

    public long getFailCount() {
        return failCount;
    }

    public void setFailCount(long failCount) {
        this.failCount = failCount;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public List<RestBaseFilterItemData> getResult() {
        return result;
    }

    public void setResult(List<RestBaseFilterItemData> result) {
        this.result = result;
    }
}
