// Stand-in for the platform's kd.bos.print.api.PrintTask: one form's bills to print with a template.
package kd.bos.print.api;

import java.util.List;

import kd.bos.print.api.metedata.PrintMetadata;

public class PrintTask {
    private String formId;
    private String printType;
    private List<Object> pkIds;
    private PrintMetadata metadata;

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getPrintType() { return printType; }
    public void setPrintType(String printType) { this.printType = printType; }
    public List<Object> getPkIds() { return pkIds; }
    public void setPkIds(List<Object> pkIds) { this.pkIds = pkIds; }
    public PrintMetadata getMetadata() { return metadata; }
    public void setMetadata(PrintMetadata metadata) { this.metadata = metadata; }
}
