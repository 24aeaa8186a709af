// Stand-in for the platform's kd.bos.metadata.entity.BaseEntity: the root entity of basic data (number, name).
package kd.bos.metadata.entity;

public class BaseEntity<T> extends BillEntity<T> {

    private boolean enableNameVersion;
    private String numberFieldId;
    private String nameFieldId;

    public boolean isEnableNameVersion() {
        return enableNameVersion;
    }

    public void setEnableNameVersion(boolean enableNameVersion) {
        this.enableNameVersion = enableNameVersion;
    }

    public String getNumberFieldId() {
        return numberFieldId;
    }

    public void setNumberFieldId(String numberFieldId) {
        this.numberFieldId = numberFieldId;
    }

    public String getNameFieldId() {
        return nameFieldId;
    }

    public void setNameFieldId(String nameFieldId) {
        this.nameFieldId = nameFieldId;
    }

    /** The entry keeping the names' versions, in table <table>_nv. */
    public NameVersionEntryEntity createNameVersionEntryEntity() {
        NameVersionEntryEntity entry = new NameVersionEntryEntity();
        entry.setId(getId() + "_nv");
        entry.setKey("nameversion");
        entry.setParentId(getId());
        entry.setTableName(getTableName() + "_nv");
        return entry;
    }
}
