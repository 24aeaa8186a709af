// Stand-in for the platform's kd.bos.metadata.botp.EntityTableInfo: a table of an entity (t_meta_entityinfo).
package kd.bos.metadata.botp;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

@DataEntityTypeAttribute(tableName = "t_meta_entityinfo")
public class EntityTableInfo {

    private String entryid;
    private String id;
    private int seq;
    private String mainentityid;
    private String entityid;
    private String entitykey;
    private String tablename;
    private long tableid;
    private boolean deleted;
    private boolean insert;

    @SimplePropertyAttribute(alias = "FENTRYID", isPrimaryKey = true)
    public String getEntryid() {
        return entryid;
    }

    public void setEntryid(String entryid) {
        this.entryid = entryid;
    }

    @SimplePropertyAttribute(alias = "FID")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "FSEQ")
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @SimplePropertyAttribute(alias = "FMAINENTITYID")
    public String getMainentityid() {
        return mainentityid;
    }

    public void setMainentityid(String mainentityid) {
        this.mainentityid = mainentityid;
    }

    @SimplePropertyAttribute(alias = "FENTITYID")
    public String getEntityid() {
        return entityid;
    }

    public void setEntityid(String entityid) {
        this.entityid = entityid;
    }

    @SimplePropertyAttribute(alias = "FENTITYKEY")
    public String getEntitykey() {
        return entitykey;
    }

    public void setEntitykey(String entitykey) {
        this.entitykey = entitykey;
    }

    @SimplePropertyAttribute(alias = "FTABLENAME")
    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    @SimplePropertyAttribute(alias = "FTABLEID")
    public long getTableid() {
        return tableid;
    }

    public void setTableid(long tableid) {
        this.tableid = tableid;
    }

    @SimplePropertyAttribute(alias = "FISDELETED")
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @JSONField(serialize = false)
    public boolean isInsert() {
        return insert;
    }

    public void setInsert(boolean insert) {
        this.insert = insert;
    }
}
