// Stand-in for the platform's kd.bos.print.service.helper.PrintJob: one template over a form's bills.
package kd.bos.print.service.helper;

import java.util.List;

import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.core.data.IPrintDataProvider;

public class PrintJob {
    private String formId;
    private IPrintDataProvider dataProvider;
    private List<Object> pkIds;
    private PrintMetadata metadata;
    private String printType;
    private String pageId;

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public IPrintDataProvider getDataProvider() { return dataProvider; }
    public void setDataProvider(IPrintDataProvider dataProvider) { this.dataProvider = dataProvider; }
    public List<Object> getPkIds() { return pkIds; }
    public void setPkIds(List<Object> pkIds) { this.pkIds = pkIds; }
    public PrintMetadata getMetadata() { return metadata; }
    public void setMetadata(PrintMetadata metadata) { this.metadata = metadata; }
    public String getPrintType() { return printType; }
    public void setPrintType(String printType) { this.printType = printType; }
    public String getPageId() { return pageId; }
}
