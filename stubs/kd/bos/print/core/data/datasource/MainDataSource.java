// Stand-in for the platform's kd.bos.print.core.data.datasource.MainDataSource: the main form's data source.
package kd.bos.print.core.data.datasource;

public class MainDataSource extends FormDataSource {
    private String pageId;

    public MainDataSource(String dsName, DsType dsType, String formId) {
        super(dsName, dsType, formId);
    }

    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
}
