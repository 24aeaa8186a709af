// Stand-in for the platform's kd.bos.print.api.metedata.control.grid.layoutgrid.LayoutGridColumn: a grid column.
package kd.bos.print.api.metedata.control.grid.layoutgrid;

import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.control.Control;

public class LayoutGridColumn extends Control {
    private LocaleValue<Number> columnWidth;

    public void setColumnWidth(LocaleValue<Number> columnWidth) { this.columnWidth = columnWidth; }
}
