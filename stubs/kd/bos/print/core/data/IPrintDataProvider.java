// Stand-in for the platform's kd.bos.print.core.data.IPrintDataProvider: the data a print template's data sources get.
package kd.bos.print.core.data;

import java.util.List;

import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.plugin.PrintPluginProxy;

public abstract class IPrintDataProvider {

    private PrintPluginProxy pluginProxy;

    public PrintPluginProxy getPluginProxy() {
        return pluginProxy;
    }

    public void setPluginProxy(PrintPluginProxy pluginProxy) {
        this.pluginProxy = pluginProxy;
    }

    /** 数据源的行：主数据源为 pkId 这张单据，分录数据源为它的分录行 */
    public abstract List<DataRowSet> loadData(PrtDataSource ds);
}
