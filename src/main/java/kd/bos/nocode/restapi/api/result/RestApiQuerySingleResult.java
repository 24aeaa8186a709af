/*
 * Returns a single row of a query together with a count of matches.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.Map;

/**
 * 单行查询结果。
 */
public class RestApiQuerySingleResult {

    /**
     * Null until set, so a query that found nothing can leave it null.
     */
    private Map<String, Object> row;

    private int totalCount;

    public Map<String, Object> getRow() {
        return row;
    }

    public void setRow(Map<String, Object> row) {
        this.row = row;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
