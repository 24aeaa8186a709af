// Stand-in for the platform's kd.bos.print.api.metedata.control.BaseDsControl: a control bound to a data source field.
package kd.bos.print.api.metedata.control;

import kd.bos.print.api.metedata.LocaleValue;

public abstract class BaseDsControl extends BaseControl {
    private String dataSource;
    private String dsType;
    private String bindField;
    private LocaleValue<String> bindText;

    public String getDataSource() { return dataSource; }
    public void setDataSource(String dataSource) { this.dataSource = dataSource; }
    public String getDsType() { return dsType; }
    public void setDsType(String dsType) { this.dsType = dsType; }
    public String getBindField() { return bindField; }
    public void setBindField(String bindField) { this.bindField = bindField; }
    public LocaleValue<String> getBindText() { return bindText; }
    public void setBindText(LocaleValue<String> bindText) { this.bindText = bindText; }
}
