/*
 * Returns the business buttons defined on a form as query rows, for users who manage the app named
 * in the request. Both the caller's managed app ids and the form's owning app are checked against
 * the "appid" query value before any buttons are read. When the "formid" form does not exist, an
 * empty result with total count 0 is returned instead of an error.
 */
package kd.bos.nocode.restapi.service.sys.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

public class BizButtonQueryImpl implements QueryRestApiService {
    private static final String REGEX="/biz_button";
    private static final Pattern PATTERN = Pattern.compile(REGEX);
    @Override
    public boolean match(String path) {
        return PATTERN.matcher(path).find();
    }

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param){
        // These are the app ids the current user may manage; access is granted only if the
        // requested appid is among them.
        Set<String> appids = NoCodePermissionServiceHelper.getManageAppIds(RequestContext.get().getCurrUserId());
        String formid = (String) param.getRequest().getHttpQueryString().get("formid");
        String appid = (String) param.getRequest().getHttpQueryString().get("appid");
        if (!appids.contains(appid)){
            throw new RestApiException("权限不足");
        }
        List<Map<String,Object>> rows=new ArrayList<>();
        if(NcEntityTypeUtil.isFormExist(formid)) {
            FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(formid, MetaCategory.Form);
            // Without this second check, a manager of one app could read another app's form by
            // passing their own appid with that form's id.
            if (!appid.equals(MetadataDao.getAppIdByFormId(formid))) {
                throw new RestApiException("权限不足");
            }
            // Keeps only NoCodeBizButtonAp items, orders them by ascending index (for example 3,
            // 1, 2 becomes 1, 2, 3) and turns each into a row through createControl().
            rows = formMetadata.getItems().stream()
                    .filter(i -> i instanceof NoCodeBizButtonAp).sorted(Comparator.comparingInt(ControlAp::getIndex))
                    .map((bizButton) -> {
                        NoCodeBizButtonAp noCodeBizButtonAp = (NoCodeBizButtonAp) bizButton;
                        return noCodeBizButtonAp.createControl();
                    }).collect(Collectors.toList());
        }

        RestApiQueryResult result = new RestApiQueryResult();
        // Both timestamps are taken after the lookups, so the reported duration is near zero and
        // excludes the metadata reading.
        long startTime = System.currentTimeMillis();
        long endTime = System.currentTimeMillis();
        result.setRows(rows);
        result.setTotalCount(rows.size());

        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(result);

        return RestApiServiceData.ofTrue(response, startTime, endTime);
    }

}
