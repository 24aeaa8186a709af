/*
 * Returns one page of a list query: the rows as string-keyed maps, the total match count, the page
 * number and size, a last-page flag and a free-form extra map. Rows and extra start empty, so
 * neither getter returns null until setRows(null) is called.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 列表查询结果：一页数据行与分页信息。
 */
public class RestApiQueryResult {

    /**
     * Starts empty so an empty page serialises as an empty array rather than null.
     */
    private List<Map<String, Object>> rows = new ArrayList<>();

    /**
     * 符合条件的总行数
     */
    private int totalCount;

    private int pageNo;

    private int pageSize;

    /**
     * 是否最后一页
     */
    private boolean lastPage;

    /**
     * 附加信息
     */
    private Map<String, Object> extra = new HashMap<>();

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    /**
     * There is no setter; callers put extra entries into the map this returns.
     */
    public Map<String, Object> getExtra() {
        return extra;
    }
}
