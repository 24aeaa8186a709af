// Stand-in for the platform's kd.bos.print.api.PrintWork: a print request (its tasks and export settings).
package kd.bos.print.api;

import java.util.List;
import java.util.Map;

public class PrintWork {
    private String pageNumType;
    private Map<String, Object> extParam;
    private String expType;
    private String printLang;
    private FileStorageType fileStorageType;
    private List<PrintTask> taskList;
    private boolean horEconomizePaper;
    private boolean verEconomizePaper;
    private boolean pageSeparation;

    public String getPageNumType() { return pageNumType; }
    public void setPageNumType(String pageNumType) { this.pageNumType = pageNumType; }
    public Map<String, Object> getExtParam() { return extParam; }
    public void setExtParam(Map<String, Object> extParam) { this.extParam = extParam; }
    public String getExpType() { return expType; }
    public void setExpType(String expType) { this.expType = expType; }
    public String getPrintLang() { return printLang; }
    public void setPrintLang(String printLang) { this.printLang = printLang; }
    public FileStorageType getFileStorageType() { return fileStorageType; }
    public void setFileStorageType(FileStorageType fileStorageType) { this.fileStorageType = fileStorageType; }
    public List<PrintTask> getTaskList() { return taskList; }
    public void setTaskList(List<PrintTask> taskList) { this.taskList = taskList; }
    public boolean isHorEconomizePaper() { return horEconomizePaper; }
    public boolean isVerEconomizePaper() { return verEconomizePaper; }
    public boolean isPageSeparation() { return pageSeparation; }
}
