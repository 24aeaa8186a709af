// Stand-in for the platform's kd.bos.metadata.entity.EntryEntity: an entry, its rows in its own table keyed by the entry pk
// field, with the owner's key and a sequence.
package kd.bos.metadata.entity;

public class EntryEntity<T> extends Entity<T, EntityItem<?>> {

    private String entryPkFieldName = "FEntryId";
    private String seqFieldName = "FSeq";
    private String fkFieldName;

    public String getEntryPkFieldName() {
        return entryPkFieldName;
    }

    public void setEntryPkFieldName(String entryPkFieldName) {
        this.entryPkFieldName = entryPkFieldName;
    }

    public String getSeqFieldName() {
        return seqFieldName;
    }

    public void setSeqFieldName(String seqFieldName) {
        this.seqFieldName = seqFieldName;
    }

    /** The property the entry makes on its owner instead of rows of its own (none: its rows are an entry). */
    public Object createDynamicProperty() {
        return null;
    }

    public String getFkFieldName() {
        return fkFieldName;
    }

    public void setFkFieldName(String fkFieldName) {
        this.fkFieldName = fkFieldName;
    }
}
