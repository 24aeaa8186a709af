/*
 * Resolves a service name to one shared instance. A static table maps each name to an
 * implementation class name. The first getService call for a name loads that class by reflection,
 * calls its no-argument constructor and caches the object, and later calls return the same
 * instance. Unregistered names, missing classes and failing constructors all surface as
 * IllegalStateException, which RestApiServlet turns into a not-found error or a skipped direct
 * service.
 */
package kd.bos.nocode.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按服务名取服务实现：服务名对应实现类名，首次使用时按类名加载
 */
public class ServiceFactory {

    private static final String PKG = "kd.bos.nocode.";

    /**
     * Filled once in the static block and only read afterwards, so a plain HashMap is enough.
     */
    private static final Map<String, String> SERVICES = new HashMap<>(64);

    /**
     * Cache of created services, held in a concurrent map because getService can be called from
     * many request threads at once.
     */
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>(64);

    static {
        // REST 接口
        SERVICES.put("QueryRestApiService", PKG + "restapi.service.query.QueryRestApiServiceImpl");
        SERVICES.put("TreeQueryRestApiService", PKG + "restapi.service.query.TreeQueryRestApiServiceImpl");
        SERVICES.put("SaveRestApiService", PKG + "restapi.service.save.SaveRestApiServiceImpl");
        SERVICES.put("DeleteRestApiService", PKG + "restapi.service.delete.DeleteRestApiServiceImpl");
        SERVICES.put("BatchRestApiService", PKG + "restapi.service.batch.api.BatchRestApiServiceImpl");
        SERVICES.put("PrintRestApiService", PKG + "restapi.service.print.PrintRestApiServiceImpl");
        SERVICES.put("ImageRestApiService", PKG + "restapi.service.sys.ImageRestApiServiceImpl");
        SERVICES.put("AttachmentRestApiService", PKG + "restapi.service.sys.AttachmentRestApiServiceImpl");
        SERVICES.put("AppendEntryRowsRestApiService", PKG + "restapi.service.save.AppendEntryRowsRestApiServiceImpl");
        SERVICES.put("DeleteEntryRowsRestApiService", PKG + "restapi.service.save.DeleteEntryRowsRestApiServiceImpl");
        SERVICES.put("SubmitRestApiService", PKG + "restapi.service.rowstatusconvert.SubmitRestApiServiceImpl");
        SERVICES.put("UnSubmitRestApiService", PKG + "restapi.service.rowstatusconvert.UnSubmitRestApiServiceImpl");
        SERVICES.put("AuditRestApiService", PKG + "restapi.service.rowstatusconvert.AuditRestApiServiceImpl");
        SERVICES.put("UnAuditRestApiService", PKG + "restapi.service.rowstatusconvert.UnAuditRestApiServiceImpl");
        SERVICES.put("EnableRestApiService", PKG + "restapi.service.rowstatusconvert.EnableRestApiServiceImpl");
        SERVICES.put("DisableRestApiService", PKG + "restapi.service.rowstatusconvert.DisableRestApiServiceImpl");
        SERVICES.put("AppExportService", PKG + "restapi.service.sys.AppExportServiceImpl");
        SERVICES.put("IconService", PKG + "restapi.service.sys.common.IconServiceQueryImpl");
        // 平台按名调用的微服务
        SERVICES.put("NoCodeRuleService", PKG + "mservice.NoCodeRuleServiceImpl");
        SERVICES.put("NoCodeRefBillTableService", PKG + "mservice.NoCodeRefBillTableServiceImpl");
        SERVICES.put("NoCodeRuntimeService", PKG + "mservice.NoCodeRuntimeServiceImplEx");
        SERVICES.put("NoCodeDefValueCalculatorService", PKG + "mservice.NoCodeDefValueCalculatorServiceImpl");
        SERVICES.put("NoCodeQingService", PKG + "mservice.NoCodeQingServiceImpl");
        SERVICES.put("NoCodeDebugService", PKG + "debug.NoCodeDebugServiceImpl");
        SERVICES.put("NoCodeFilterService", PKG + "restapi.service.query.NoCodeFilterServiceImpl");
        SERVICES.put("NoCodeDesignMetadataService", PKG + "metadata.design.NoCodeDesignMetadataServiceImpl");
        SERVICES.put("NoCodeMetadataService", PKG + "metadata.NoCodeMetadataServiceImplEx");
        SERVICES.put("NoCodeWfService", PKG + "wf.NoCodeWfServiceImpl");
        SERVICES.put("NoCodeWfDesignerService", PKG + "wf.NoCodeWfDesignerServiceImpl");
        SERVICES.put("NoCodeWfRecordApiService", PKG + "wf.NoCodeWfRecordApiServiceImpl");
        // 代码经 DispatchServiceHelper 按名调用的平台服务
        SERVICES.put("OperationService", "kd.bos.service.operation.OperationServiceImpl");
        // Unlike the entries above, these platform entries give full class names without the PKG
        // prefix.
        SERVICES.put("IAttachmentService", "kd.bos.service.attachment.AttachmentServiceImpl");
        SERVICES.put("QingService", "kd.bos.qing.service.QingServiceImpl");
    }

    private ServiceFactory() {
    }

    /**
     * @throws IllegalStateException 服务名未登记或其实现类不可用
     */
    public static Object getService(String serviceName) {
        // computeIfAbsent creates at most one instance per name, even under concurrent calls. If
        // the mapping function throws, nothing is cached, so a later call for the same name tries
        // again.
        return INSTANCES.computeIfAbsent(serviceName, name -> {
            String className = SERVICES.get(name);
            if (className == null) {
                throw new IllegalStateException("服务不存在: " + name);
            }
            try {
                // The class needs an accessible no-argument constructor; since one instance is
                // shared by every caller, a service holding per-request data in fields would mix
                // requests.
                return Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // A missing class gets its own message, separate from failures inside
                // construction, which arrive as other ReflectiveOperationException subtypes.
                throw new IllegalStateException("服务不可用: " + name, e);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("服务创建失败: " + name, e);
            }
        });
    }
}
