/*
 * Carries the rows to add or change, one string-keyed map per row, on top of the shared
 * RestApiParam fields.
 */
package kd.bos.nocode.restapi.api.params;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 保存（新增、修改）入参。
 */
public class RestApiSaveParam extends RestApiParam<Map<String, Object>> {

    /**
     * 要保存的数据行（请求体中的 data 数组）
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    /**
     * True for both a null list and an empty one, so callers need not null-check before testing.
     */
    public boolean isEmptyOfDataList() {
        return dataList == null || dataList.isEmpty();
    }

    public void setDataList(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
    }
}
