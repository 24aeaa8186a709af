// Stand-in for the platform's kd.bos.entity.datamodel.events.ImportDataEventArgs: one bill's data being imported; a plug-in
// may cancel it with messages by row.
package kd.bos.entity.datamodel.events;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;

public class ImportDataEventArgs {

    private boolean cancel;
    private final Map<Integer, List<String>> cancelMessages = new HashMap<>();

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<BasedataItem, Object> basePKs, Map<String, Object> options) {
    }

    public boolean isCancel() {
        return cancel;
    }

    public Map<Integer, List<String>> getCancelMessages() {
        return cancelMessages;
    }
}
