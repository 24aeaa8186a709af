/*
 * Mutable request bean for PDF export: the form id, the primary keys of the records to print
 * (typed Object so keys of any type fit) and the template as a JSON string, filled through
 * setters.
 */
package kd.bos.nocode.restapi.service.print.actionparam;

import java.util.List;

/**
 * 导出 PDF 的请求体：表单、要打印的单据主键、打印设计器模板（json）。
 */
public class ExportPdfRequestData {
    private String entityId;
    private List<Object> pkIds;
    private String tplBeanJson;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    public String getTplBeanJson() {
        return tplBeanJson;
    }

    public void setTplBeanJson(String tplBeanJson) {
        this.tplBeanJson = tplBeanJson;
    }
}
