/*
 * Drop-down field whose options come from its CustomSelectContent. createDynamicProperty copies
 * each option into a new combo property. getItems exposes the same option list, so an edit made
 * through either one is seen by both. selectItemType chooses single or multi select, and the
 * delimiter is kept alongside.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

/**
 * 无代码下拉框字段：选项来自自定义选项
 */
public class NoCodeSelectItemField extends AbstractNoCodeField<ComboProp> {

    private CustomSelectContent customContent = new CustomSelectContent();

    /** 选项类型：0 单选，1 多选（导入时按分隔符拆分） */
    private int selectItemType;

    /** 多选值的分隔符 */
    private String delimiter = "";

    public NoCodeSelectItemField() {
        // The column holds 255 characters.
        setFieldLen(255);
    }

    public CustomSelectContent getCustomContent() {
        return customContent;
    }

    public void setCustomContent(CustomSelectContent customContent) {
        this.customContent = customContent;
    }

    @Override
    public ComboProp createDynamicProperty() {
        ComboProp prop = new ComboProp();
        for (SelectItem op : customContent.getOps()) {
            // An option without a label shows its value as its label.
            prop.getComboItems().add(new ValueMapItem(op.getValue(), op.getLabel() == null ? new LocaleString(op.getValue()) : op.getLabel()));
        }
        return prop;
    }

    /** 自定义的选项 */
    public java.util.List<SelectItem> getItems() {
        return customContent.getOps();
    }

    /** 是否多选 */
    public boolean isMulti() {
        // Only 1 counts as multi; any other value means single.
        return selectItemType == 1;
    }

    public int getSelectItemType() {
        return selectItemType;
    }

    public void setSelectItemType(int selectItemType) {
        this.selectItemType = selectItemType;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }
}
