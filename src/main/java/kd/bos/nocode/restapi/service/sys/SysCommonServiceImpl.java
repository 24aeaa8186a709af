/*
 * Routes generic system REST requests to one handler from a fixed set. The handler is chosen first
 * by the kind of parameter (query, save or print) and then by the first handler in that kind's
 * list whose match accepts the request's route. A static initializer fills a shared map with one
 * handler list per kind when the class loads, and handle only reads it afterwards. The route is
 * whatever follows the last "appNumber/formId" in the request URL. A RestApiException is thrown
 * when neither the kind nor any handler matches.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.api.PrintRestApiService;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.RestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiPrintParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.customimport.CustomImportServiceImpl;
import kd.bos.nocode.restapi.service.impt.ExcelCreateFormSaveApiServiceImpl;
import kd.bos.nocode.restapi.service.impt.ExcelCreatePreviewApiServiceImpl;
import kd.bos.nocode.restapi.service.impt.ImportDataServiceImpl;
import kd.bos.nocode.restapi.service.print.PrintRestApiServiceImpl;
import kd.bos.nocode.restapi.service.sys.common.AppImportServiceImpl;
import kd.bos.nocode.restapi.service.sys.common.BizButtonQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.ListCommonConfigQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.ListConfigQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.ListConfigSaveImpl;
import kd.bos.nocode.restapi.service.sys.common.ListExportServiceImpl;
import kd.bos.nocode.restapi.service.sys.common.PermissionQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.RefBillQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.ShareServiceQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.ShareServiceSaveImpl;
import kd.bos.nocode.restapi.service.sys.common.SvgServiceQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.TemplateInfoServiceQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.TemplateInfoServiceSaveImpl;
import kd.bos.nocode.restapi.service.sys.common.ThemeServiceSaveImpl;
import kd.bos.nocode.restapi.service.sys.common.UserServiceQueryImpl;

public class SysCommonServiceImpl {

    /**
     * Keys are the QUERY, SAVE and PRINT constants and values are handler lists. The wildcard
     * value type means elements cannot be added through it, so every read and write casts the list
     * through a raw List to its concrete element type.
     */
    private static final Map<String, List<? extends RestApiService>> CONTAINER = new HashMap<>(8);

    private static final String QUERY = "query";

    private static final String SAVE = "save";

    private static final String PRINT = "print";

    static {
        // List order matters: handle returns the first service whose match accepts the route, so
        // an earlier entry wins over a later one that accepts the same route.
        List<QueryRestApiService> queryRestApiServices = (List<QueryRestApiService>) (List) CONTAINER.computeIfAbsent(QUERY, s -> new ArrayList<>());
        queryRestApiServices.add(new SvgServiceQueryImpl());
        queryRestApiServices.add(new ListConfigQueryImpl());
        queryRestApiServices.add(new BizButtonQueryImpl());
        queryRestApiServices.add(new ShareServiceQueryImpl());
        queryRestApiServices.add(new TemplateInfoServiceQueryImpl());
        queryRestApiServices.add(new ListCommonConfigQueryImpl());
        queryRestApiServices.add(new PermissionQueryImpl());
        queryRestApiServices.add(new UserServiceQueryImpl());
        queryRestApiServices.add(new ExcelCreatePreviewApiServiceImpl());
        queryRestApiServices.add(new RefBillQueryImpl());

        // Save handlers, searched in this order for RestApiSaveParam requests.
        List<SaveRestApiService> saveRestApiServices = (List<SaveRestApiService>) (List) CONTAINER.computeIfAbsent(SAVE, s -> new ArrayList<>());
        saveRestApiServices.add(new ListConfigSaveImpl());
        saveRestApiServices.add(new ListExportServiceImpl());
        saveRestApiServices.add(new ShareServiceSaveImpl());
        saveRestApiServices.add(new ImportDataServiceImpl());
        saveRestApiServices.add(new CustomImportServiceImpl());
        saveRestApiServices.add(new ThemeServiceSaveImpl());
        saveRestApiServices.add(new TemplateInfoServiceSaveImpl());
        saveRestApiServices.add(new ExcelCreateFormSaveApiServiceImpl());
        saveRestApiServices.add(new AppImportServiceImpl());

        // The print kind has a single handler, so every print request that reaches this list goes
        // to it or fails.
        List<PrintRestApiService> printRestApiServices = (List<PrintRestApiService>) (List) CONTAINER.computeIfAbsent(PRINT, s -> new ArrayList<>());
        printRestApiServices.add(new PrintRestApiServiceImpl());
    }

    /**
     * All members are static, so the class is not instantiated.
     */
    private SysCommonServiceImpl() {

    }

    /**
     * The instanceof tests decide which list is searched, and a parameter of any other type goes
     * straight to the exception. Only the first matching service runs, and its result is cast to R
     * without a type check.
     */
    public static <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        String router = getRouter(param);
        if (param instanceof RestApiQueryParam) {
            for (QueryRestApiService service : (List<QueryRestApiService>) (List) CONTAINER.get(QUERY)) {
                if (service.match(router)) {
                    return (RestApiServiceData<R>) service.execute((RestApiQueryParam) param);
                }
            }
        } else if (param instanceof RestApiSaveParam) {
            for (SaveRestApiService service : (List<SaveRestApiService>) (List) CONTAINER.get(SAVE)) {
                if (service.match(router)) {
                    return (RestApiServiceData<R>) service.execute((RestApiSaveParam) param);
                }
            }
        } else if (param instanceof RestApiPrintParam) {
            for (PrintRestApiService service : (List<PrintRestApiService>) (List) CONTAINER.get(PRINT)) {
                if (service.match(router)) {
                    return (RestApiServiceData<R>) service.execute((RestApiPrintParam) param);
                }
            }
        }
        // Also reached when the kind is recognised but no service in its list accepts the route.
        throw new RestApiException("请求不支持");
    }

    /**
     * For example, with URL ".../app1/form1/svg/list", app number "app1" and form id "form1", code
     * is "app1/form1" and the route returned is "/svg/list". lastIndexOf picks the last occurrence
     * when the text repeats earlier in the URL.
     */
    private static String getRouter(RestApiParam param) {
        final String url = param.getRequest().getUrl();
        // 去掉app和form部分
        String code = param.getAppNumber() + "/" + param.getFormId();
        return url.substring(url.lastIndexOf(code) + code.length());
    }

}
