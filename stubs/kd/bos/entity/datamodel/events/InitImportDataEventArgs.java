// Stand-in for the platform's kd.bos.entity.datamodel.events.InitImportDataEventArgs: the start of an import of several bills.
package kd.bos.entity.datamodel.events;

import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs {

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList, Map<String, Object> options,
                                   List<String> dataConvertOrder) {
    }
}
