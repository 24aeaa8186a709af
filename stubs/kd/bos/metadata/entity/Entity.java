// Stand-in for the platform's kd.bos.metadata.entity.Entity: an entity of entity metadata, kept in its own table; its items
// (fields, entries) are indexed from the metadata's flat item list by parent id.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

public abstract class Entity<T, I> extends EntityItem<T> {

    private String tableName;
    private String srcEntityDisaKey;
    private List<SplitTable> splitTables = new ArrayList<>();
    private final List<EntityItem<?>> items = new ArrayList<>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSrcEntityDisaKey() {
        return srcEntityDisaKey;
    }

    public void setSrcEntityDisaKey(String srcEntityDisaKey) {
        this.srcEntityDisaKey = srcEntityDisaKey;
    }

    public List<SplitTable> getSplitTables() {
        return splitTables;
    }

    public void setSplitTables(List<SplitTable> splitTables) {
        this.splitTables = splitTables;
    }

    /** The items whose parent is this entity. */
    @JSONField(serialize = false, deserialize = false)
    public List<EntityItem<?>> getItems() {
        return items;
    }
}
