/*
 * Returns a tree query as a list of root rows, with each child row nested inside its parent row.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 树形查询结果：根节点行，子节点在行的 children 中。
 */
public class RestApiTreeQueryResult {

    /**
     * Starts empty, so a tree with no roots serialises as an empty array.
     */
    private List<Map<String, Object>> rows = new ArrayList<>();

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }
}
