// Stand-in for the platform's kd.bos.print.api.metedata.control.grid.datagrid.DataGrid: a grid over a data source's rows.
package kd.bos.print.api.metedata.control.grid.datagrid;

import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.control.BaseDsControl;
import kd.bos.print.api.metedata.control.prop.Border;
import kd.bos.print.api.metedata.control.support.IBorderSupport;

public class DataGrid extends BaseDsControl implements IBorderSupport {
    private boolean autoAdjustHeight;
    private boolean wholeRowPage;
    private int fixedRowCount;
    private LocaleValue<Border> border;

    public void setAutoAdjustHeight(boolean autoAdjustHeight) { this.autoAdjustHeight = autoAdjustHeight; }
    public void setWholeRowPage(boolean wholeRowPage) { this.wholeRowPage = wholeRowPage; }
    public void setFixedRowCount(int fixedRowCount) { this.fixedRowCount = fixedRowCount; }

    @Override
    public LocaleValue<Border> getBorder() { return border; }

    @Override
    public void setBorder(LocaleValue<Border> border) { this.border = border; }
}
