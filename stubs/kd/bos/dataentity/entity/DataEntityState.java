// Stand-in for the platform's kd.bos.dataentity.entity.DataEntityState: the state of a data entity (where appended entry
// rows start, whether it was read from the database).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DataEntityState {

    private final Map<String, Integer> entryStartRowIndex = new HashMap<>();
    private final Map<String, Integer> entryRowCount = new HashMap<>();
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** The row count of the entry already stored before the rows held now (0 when all rows are held). */
    public int getEntryStartRowIndex(String entryName) {
        return entryStartRowIndex.getOrDefault(entryName, 0);
    }

    public void setEntryStartRowIndex(String entryName, int index) {
        entryStartRowIndex.put(entryName, index);
    }

    public void setEntryRowCount(String entryName, int count) {
        entryRowCount.put(entryName, count);
    }
}
