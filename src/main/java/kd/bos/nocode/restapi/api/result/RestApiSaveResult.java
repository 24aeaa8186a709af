/*
 * Gathers the per-row outcomes of a save into one list, with an optional success count and a
 * free-form extra map. The two-list factory merges added and updated rows, with added rows first.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 保存结果。
 */
public class RestApiSaveResult {

    /**
     * Starts empty for the no-argument constructor; the other constructor and both factories
     * replace it.
     */
    private List<RestApiSaveItemData> result = new ArrayList<>();

    /**
     * 成功行数（只在服务单独给出时有值）
     */
    private Integer successCount;

    /**
     * 附加信息
     */
    private Map<String, Object> extra = new HashMap<>();

    public RestApiSaveResult() {
    }

    /**
     * Stores the given list itself, so later changes to that list also appear in getResult().
     */
    public RestApiSaveResult(List<RestApiSaveItemData> result) {
        this.result = result;
    }

    /**
     * Wraps an existing list without copying it.
     */
    public static RestApiSaveResult of(List<RestApiSaveItemData> result) {
        return new RestApiSaveResult(result);
    }

    /**
     * @param insertResult 新增的行，可为 null
     * @param updateResult 修改的行，可为 null
     */
    public static RestApiSaveResult of(List<RestApiSaveItemData> insertResult, List<RestApiSaveItemData> updateResult) {
        // Builds a new list, so neither input list is changed or shared: 2 added rows and 1
        // updated row give 3 items in that order, and two null inputs give an empty result.
        List<RestApiSaveItemData> all = new ArrayList<>();
        if (insertResult != null) {
            all.addAll(insertResult);
        }
        if (updateResult != null) {
            all.addAll(updateResult);
        }
        return new RestApiSaveResult(all);
    }

    public List<RestApiSaveItemData> getResult() {
        return result;
    }

    public Integer getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(Integer successCount) {
        this.successCount = successCount;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, Object> extra) {
        this.extra = extra;
    }
}
