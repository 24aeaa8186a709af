// Stand-in for the platform's kd.bos.print.core.ExecuteContext: the settings of the print being run (per thread).
package kd.bos.print.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.print.core.execute.PFileStorageType;
import kd.bos.print.core.plugin.PrintPluginProxy;

public class ExecuteContext {

    private static final ThreadLocal<ExecuteContext> CURRENT = ThreadLocal.withInitial(ExecuteContext::new);

    private final ServiceProxy serviceProxy = new ServiceProxy();
    private boolean runFast;
    private boolean horEconomizePaper;
    private boolean verEconomizePaper;
    private String pageNumType;
    private boolean pageSeparation;
    private Map<String, Object> extParam;
    private String expType;
    private PFileStorageType pFileStorageType;
    private PrintPluginProxy pluginProxy;

    public static ExecuteContext get() {
        return CURRENT.get();
    }

    public static void remove() {
        CURRENT.remove();
    }

    public void setRunFast(boolean runFast) { this.runFast = runFast; }
    public void setHorEconomizePaper(boolean horEconomizePaper) { this.horEconomizePaper = horEconomizePaper; }
    public void setVerEconomizePaper(boolean verEconomizePaper) { this.verEconomizePaper = verEconomizePaper; }
    public void setPageNumType(String pageNumType) { this.pageNumType = pageNumType; }
    public void setPageSeparation(boolean pageSeparation) { this.pageSeparation = pageSeparation; }
    public void setExtParam(Map<String, Object> extParam) { this.extParam = extParam; }
    public void setExpType(String expType) { this.expType = expType; }
    public void setpFileStorageType(PFileStorageType pFileStorageType) { this.pFileStorageType = pFileStorageType; }
    public PrintPluginProxy getPluginProxy() { return pluginProxy; }
    public void setPluginProxy(PrintPluginProxy pluginProxy) { this.pluginProxy = pluginProxy; }
    public ServiceProxy getServiceProxy() { return serviceProxy; }

    /** 本次打印登记的服务（如取数服务） */
    public static class ServiceProxy {
        private final List<Object> services = new ArrayList<>();

        public void register(Object service) {
            services.add(service);
        }
    }
}
