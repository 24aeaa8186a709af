// Stand-in for the platform's kd.bos.print.api.metedata.control.grid.datagrid.DataGridCell: a grid cell.
package kd.bos.print.api.metedata.control.grid.datagrid;

import kd.bos.print.api.metedata.control.Text;

public class DataGridCell extends Text {
    private String columnId;
    private String rowId;
    private String cellType;

    public String getColumnId() { return columnId; }
    public void setColumnId(String columnId) { this.columnId = columnId; }
    public String getRowId() { return rowId; }
    public void setRowId(String rowId) { this.rowId = rowId; }
    public String getCellType() { return cellType; }
    public void setCellType(String cellType) { this.cellType = cellType; }
}
