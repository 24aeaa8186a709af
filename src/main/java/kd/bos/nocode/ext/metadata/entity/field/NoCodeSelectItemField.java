package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

/**
 * 无代码下拉框字段：选项来自自定义选项
 */
public class NoCodeSelectItemField extends AbstractNoCodeField<ComboProp> {

    private CustomSelectContent customContent = new CustomSelectContent();

    public NoCodeSelectItemField() {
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
            prop.getComboItems().add(new ValueMapItem(op.getValue(), op.getLabel() == null ? new LocaleString(op.getValue()) : op.getLabel()));
        }
        return prop;
    }
}
