// Stand-in for the platform's kd.bos.metadata.entity.TreeEntryEntity: an entry whose rows form a tree.
package kd.bos.metadata.entity;

public class TreeEntryEntity<T> extends EntryEntity<T> {

    private String entryParentPkFieldName = "FPid";

    public String getEntryParentPkFieldName() {
        return entryParentPkFieldName;
    }

    public void setEntryParentPkFieldName(String entryParentPkFieldName) {
        this.entryParentPkFieldName = entryParentPkFieldName;
    }
}
