// Stand-in for the platform's kd.bos.entity.datamodel.events.BeforeImportDataEventArgs: before one bill's data is imported.
package kd.bos.entity.datamodel.events;

import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;

public class BeforeImportDataEventArgs extends ImportDataEventArgs {

    /**
     * In this stub the superclass drops these arguments, unlike the platform, which exposes the
     * source data.
     */
    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<BasedataItem, Object> basePKs, Map<String, Object> options) {
        super(source, sourceData, basePKs, options);
    }

    public boolean isCheckImportable() {
        return true;
    }

    public boolean isFireAfterImportData() {
        return true;
    }
}
