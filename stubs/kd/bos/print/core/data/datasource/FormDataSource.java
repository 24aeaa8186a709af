// Stand-in for the platform's kd.bos.print.core.data.datasource.FormDataSource: a form's data source with its entry data sources.
package kd.bos.print.core.data.datasource;

import java.util.ArrayList;
import java.util.List;

public class FormDataSource extends PrtDataSource {
    private final List<PrtDataSource> childDs = new ArrayList<>();

    public FormDataSource(String dsName, DsType dsType, String formId) {
        super(dsName, dsType, formId);
    }

    public void addChildDs(PrtDataSource ds) { childDs.add(ds); }
    public List<PrtDataSource> getChildDs() { return childDs; }
}
