// Stand-in for the platform's kd.bos.print.api.metedata.PrintMetadata: a print template (paper and pages of controls).
package kd.bos.print.api.metedata;

import java.util.List;

import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.api.metedata.control.Paper;

public class PrintMetadata extends Control {
    private String entityId;
    private String formId;
    private LocaleValue<String> name;
    private String version;
    private String bizappId;
    private Paper paper;
    private List<List<Control>> pages;

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public LocaleValue<String> getName() { return name; }
    public void setName(LocaleValue<String> name) { this.name = name; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getBizappId() { return bizappId; }
    public void setBizappId(String bizappId) { this.bizappId = bizappId; }
    public Paper getPaper() { return paper; }
    public void setPaper(Paper paper) { this.paper = paper; }
    public List<List<Control>> getPages() { return pages; }
    public void setPages(List<List<Control>> pages) { this.pages = pages; }
}
