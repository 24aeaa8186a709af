// Stand-in for the platform's kd.bos.print.core.data.datasource.PrtDataSource: a data source of a template (its fields).
package kd.bos.print.core.data.datasource;

import java.util.LinkedHashSet;
import java.util.Set;

public class PrtDataSource {
    private final String dsName;
    private final DsType dsType;
    private final String formId;
    private final Set<String> queryField = new LinkedHashSet<>();
    private Object pkId;

    public PrtDataSource(String dsName, DsType dsType, String formId) {
        this.dsName = dsName;
        this.dsType = dsType;
        this.formId = formId;
    }

    public String getDsName() { return dsName; }
    public DsType getDsType() { return dsType; }
    public String getFormId() { return formId; }
    public Set<String> getQueryField() { return queryField; }
    public Object getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = pkId; }

    public void addField(String field) {
        if (field != null && !field.isEmpty()) {
            queryField.add(field);
        }
    }
}
