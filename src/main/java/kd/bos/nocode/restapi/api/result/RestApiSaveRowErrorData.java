/*
 * Records which entity a save error belongs to and its messages; the message set keeps insertion
 * order and drops duplicates, and setRowMsg replaces the whole set.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 保存时一行数据的错误。
 */
public class RestApiSaveRowErrorData {

    /**
     * 出错的实体（单据或分录）标识
     */
    private String entityKey;

    /**
     * 错误信息
     */
    private Set<String> rowMsg = new LinkedHashSet<>();

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public Set<String> getRowMsg() {
        return rowMsg;
    }

    public void setRowMsg(Set<String> rowMsg) {
        this.rowMsg = rowMsg;
    }
}
