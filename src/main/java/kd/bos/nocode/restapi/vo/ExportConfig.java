/*
 * Holds the settings for one export: column order, the formatter, the main entity type, the form
 * id and whether attachments are exported. The constructor builds the formatter from the given
 * type, so every field of that type already has a handle.
 */
package kd.bos.nocode.restapi.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;

public class ExportConfig {
    /**
     * 排列顺序
     */
    private List<String> colSeq = new ArrayList<>();
    /**
     * 格式化器
     */
    private ExportFormatter formatter;

    private MainEntityType type;

    private String formId;

    private boolean isAttachmentExport;

    public List<String> getColSeq() {
        return colSeq;
    }

    public void setColSeq(List<String> colSeq) {
        this.colSeq = colSeq;
    }

    public ExportFormatter getFormatter() {
        return formatter;
    }

    public MainEntityType getType() {
        return type;
    }

    /**
     * Replaces only the type. The formatter keeps the handles built from the constructor's type
     * unless setFormatter is also called.
     */
    public void setType(MainEntityType type) {
        this.type = type;
    }

    public void setFormatter(ExportFormatter formatter) {
        this.formatter = formatter;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public ExportConfig(MainEntityType type, String formId) {
        this.type = type;
        this.formId = formId;
        this.formatter = new ExportFormatter(type);
    }

    public boolean isAttachmentExport() {
        return isAttachmentExport;
    }

    public void setAttachmentExport(boolean isAttachmentExport) {
        this.isAttachmentExport = isAttachmentExport;
    }
}
