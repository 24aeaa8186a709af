// Stand-in for the platform's kd.bos.print.core.execute.RuntimeModel: a template with its data provider and data sources, ready to render.
package kd.bos.print.core.execute;

import java.util.List;
import java.util.Map;

import kd.bos.print.core.data.IPrintDataProvider;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.model.designer.ReportModel;
import kd.bos.print.core.plugin.PrintPluginProxy;

public class RuntimeModel {
    private final ReportModel reportModel;
    private String formId;
    private List<Object> pkIds;
    private String pdfName;
    private boolean splicePrint;
    private PrintPluginProxy pluginProxy;
    private IPrintDataProvider dataProvider;
    private Map<String, PrtDataSource> dataSources;

    public RuntimeModel(ReportModel reportModel) {
        this.reportModel = reportModel;
    }

    public ReportModel getReportModel() { return reportModel; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public List<Object> getPkIds() { return pkIds; }
    public void setPkIds(List<Object> pkIds) { this.pkIds = pkIds; }
    public String getPdfName() { return pdfName; }
    public void setPdfName(String pdfName) { this.pdfName = pdfName; }
    public void setSplicePrint(boolean splicePrint) { this.splicePrint = splicePrint; }
    public void setPluginProxy(PrintPluginProxy pluginProxy) { this.pluginProxy = pluginProxy; }
    public IPrintDataProvider getDataProvider() { return dataProvider; }
    public Map<String, PrtDataSource> getDataSources() { return dataSources; }

    public void hookDataProvider(IPrintDataProvider dataProvider, Map<String, PrtDataSource> dataSources) {
        this.dataProvider = dataProvider;
        this.dataSources = dataSources;
    }
}
