/*
 * Carries one list statistic setting as four strings: the field identifier, the summary type, the
 * value entered for the summary and the panel type. Setters store values as given, with no checks,
 * conversion or defaults, so any field may be null or empty.
 */
package kd.bos.nocode.restapi.bo;

public class ListStatConfigBO {
    /**
     * 字段标识
     */
    private String fieldName;

    /**
     * 汇总类型
     */
    private String rptType;

    /**
     * 汇总填写的数值
     */
    private String fieldValue;

    /**
     * 面板类型
     */
    private String panelType;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getRptType() {
        return rptType;
    }

    public void setRptType(String rptType) {
        this.rptType = rptType;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getPanelType() {
        return panelType;
    }

    public void setPanelType(String panelType) {
        this.panelType = panelType;
    }

    @Override
    public String toString() {
        // Concatenation turns a null field into the text null inside its quotes, so an unset field
        // prints as 'null'.
        return "ListStatConfigBO{" +
                "fieldName='" + fieldName + '\'' +
                ", rptType='" + rptType + '\'' +
                ", fieldValue='" + fieldValue + '\'' +
                ", panelType='" + panelType + '\'' +
                '}';
    }

}
