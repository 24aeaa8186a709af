// Stand-in for the platform's kd.bos.service.metadata.export.ExportWriterFormat: the columns of an entity as an export or import template lays them out.
package kd.bos.service.metadata.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportWriterFormat {

    public String name;
    public String displayName;
    public int col;
    public List<String> fields = new ArrayList<>();
    public Map<String, Map<String, Object>> properties = new HashMap<>();
    public Map<String, List<String>> flexColumn = new HashMap<>();
    public Map<String, List<String>> flexColumnDisplay = new HashMap<>();
    public Map<String, List<String>> flexColumnDesc = new HashMap<>();

    public ExportWriterFormat(String name, String displayName, int col) {
        this.name = name;
        this.displayName = displayName;
        this.col = col;
    }

    public boolean getExchangeNameAndMark() { return false; }
    public boolean getEnableSetNull() { return false; }
    public boolean getSplitSubEntries() { return false; }
    public boolean getForUpdateMultiLangFields() { return false; }
}
