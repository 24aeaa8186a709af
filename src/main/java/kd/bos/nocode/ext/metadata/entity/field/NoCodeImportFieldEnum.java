/*
 * Field types offered when building a table from Excel.
 */
package kd.bos.nocode.ext.metadata.entity.field;

/**
 * Excel 建表可选的字段类型：类型标识（字段类名小写）与名称
 */
public enum NoCodeImportFieldEnum {
    NoCodeTextField("单行文本"),
    NoCodeTextAreaField("多行文本"),
    NoCodeDecimalField("数字"),
    NoCodeDateField("日期"),
    NoCodeSelectItemField("下拉框"),
    NoCodeMulRefBillField("关联表单多选"),
    NoCodeImageUploadField("图片");

    private final String name;

    NoCodeImportFieldEnum(String name) {
        this.name = name;
    }

    /**
     * Lower-cased constant name, e.g. NoCodeTextField gives nocodetextfield, so renaming a
     * constant changes its type id.
     */
    public String getType() {
        return name().toLowerCase();
    }

    public String getName() {
        return name;
    }
}
