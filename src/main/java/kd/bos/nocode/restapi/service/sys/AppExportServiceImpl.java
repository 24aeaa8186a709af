/*
 * Handles a REST path containing "/app_export" by exporting one application to a zip through
 * AppServiceHelper. The app id and the withData flag come from the HTTP query string. An empty id
 * is rejected, and manage permission is verified unless the id is one of the template apps. Any
 * failure during export is logged and rethrown as a RestApiException carrying the ERROR code.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.DirectRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.sys.helper.AppServiceHelper;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.NoCodePermHelper;

/**
 * 导出应用
 * 支持
 * 配置应用导出接口
 * <p>
 * 可选参数：是否导出应用下的数据
 *
 */
public class AppExportServiceImpl implements DirectRestApiService {
    private static final String REGEX = "/app_export";

    private static final Log log = LogFactory.getLog(AppExportServiceImpl.class);

    private final static Pattern PATTERN = Pattern.compile(REGEX);

    @Override
    public boolean match(String path) {
        // find() matches anywhere in the path, so any path that merely contains "/app_export",
        // such as "/v2/app_export/x", is routed here.
        return PATTERN.matcher(path).find();
    }

    @Override
    public void execute(RestApiParam<?> param) {
        exportApp(param);
    }

    /**
     * 导出应用
     */
    private void exportApp(RestApiParam<?> param) {
        String id = (String) param.getRequest().getHttpQueryString().getOrDefault("appId", "");

        // Defaults to "true"; Boolean.parseBoolean treats anything but a case-insensitive "true"
        // as false, so withData=yes exports without data.
        String withData = (String) param.getRequest().getHttpQueryString().getOrDefault("withData", "true");

        if (StringUtils.isEmpty(id)) {
            throw new RestApiException("appId 不能为空");
        }
        // 模板应用不校验管理权限
        if (!NoCodeTemplateUtil.queryTemplateAppIds().contains(id)) {
            //检查权限
            NoCodePermHelper.verifyManage(id);
        }

        try {
            AppServiceHelper.exportAppToZip(id, Boolean.parseBoolean(withData));

        } catch (Exception e) {
            log.warn(e);
            throw new RestApiException(RestApiErrorCode.ERROR, e.getMessage(), e);
        }
    }

}
