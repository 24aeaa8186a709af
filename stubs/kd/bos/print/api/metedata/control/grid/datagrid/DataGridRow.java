// Stand-in for the platform's kd.bos.print.api.metedata.control.grid.datagrid.DataGridRow: a grid row (Header or Detail).
package kd.bos.print.api.metedata.control.grid.datagrid;

import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.control.BaseControl;

public class DataGridRow extends BaseControl {
    private String rowType;
    private LocaleValue<Number> rowHeight;

    public String getRowType() { return rowType; }
    public void setRowType(String rowType) { this.rowType = rowType; }
    public void setRowHeight(LocaleValue<Number> rowHeight) { this.rowHeight = rowHeight; }
}
