/*
 * Answers REST queries under a refbill path. It reads the route segment that follows refbill and
 * sends the request to one of two lookups: the selectable display properties of a form, or the
 * tree of related forms for an app. match accepts any path ending in /refbill or /refbill/..., and
 * execute then extracts the route from the request URL through getRouter. Each lookup reads its id
 * from the query string and puts its payload under a single key in a map. getQueryResponse wraps
 * that map as the only row of a query result, which is returned with the elapsed milliseconds.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.google.common.collect.Lists;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.entity.EntryType;
import kd.bos.entity.property.GeoPointProp;
import kd.bos.entity.property.NameVersionEntryProp;
import kd.bos.metadata.entity.businessfield.BillNoField;
import kd.bos.metadata.entity.businessfield.CreateDateField;
import kd.bos.mservice.svc.attach.IAttachmentProp;
import kd.bos.mservice.svc.picture.IPictureProp;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifierField;
import kd.bos.nocode.property.INoCodeGraphicDisplayProp;
import kd.bos.nocode.property.INoCodeRichTextProp;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodeTreeNode;
import kd.bos.nocode.utils.ShowColumnInfo;

/**
 * 后端表单中查询关联表单的实现
 */
public class RefBillQueryImpl implements QueryRestApiService {

    /**
     * The optional group lets both a bare /refbill and /refbill followed by any sub-path match,
     * and $ anchors it to the end, so /refbilltree does not match.
     */
    private final static String REGEX = "/refbill(/.*)?$";
    private final static Pattern PATTERN = Pattern.compile(REGEX);

    @Override
    public boolean match(String path) {
        // find is used instead of matches so that any prefix may come before /refbill.
        Matcher matcher = PATTERN.matcher(path);
        return matcher.find();
    }


    /**
     * 截取url中的路由
     *
     * @param param
     * @return
     */
    private String getRouter(RestApiQueryParam param) {
        String url = param.getRequest().getUrl();
        // Splitting on /refbill leaves the text after it in the second piece. For a URL ending in
        // /refbill, split drops the trailing empty piece, so only one element remains and the
        // route is empty.
        String[] split = url.split("/refbill");
        if (split.length < 2) {
            return "";
        }
        // For .../refbill/tree, ret is /tree and the route becomes tree. For .../refbill/a/b it
        // becomes a/b, which execute rejects.
        String ret = split[1];
        if (ret.contains("/")) {
            // 如果路由中有参数，则在第一个'/'之后
            return ret.substring(ret.indexOf('/') + 1);
        }
        return ret;
    }

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        String router = getRouter(param);
        RestApiServiceData<RestApiQueryResult> result;
        // Only the exact routes tree and display_prop are served, and an empty or any other route
        // ends in a RestApiException.
        switch (router) {
            case "tree":
                result = getRefBillTree(param);
                break;
            case "display_prop":
                result = getDisplayProp(param);
                break;
            default:
                throw new RestApiException("unknown request");
        }
        return result;
    }

    /**
     * 查询表单里被关联选择显示属性列表
     *
     * @param param 查询参数，含表单id
     * @return 显示属性
     */
    private RestApiServiceData<RestApiQueryResult> getDisplayProp(RestApiQueryParam param) {
        Instant startTime = Instant.now();
        String formId = param.getRequest().getHttpQueryString().get("formId");
        // The predicate keeps a property only if it is none of the listed kinds and its parent is
        // not an entry. Bill number, create date, modifier, attachment, picture, location, rich
        // text and name-version fields are therefore left out, along with every column inside an
        // entry.
        List<ShowColumnInfo> showColumns = NcEntityTypeUtil.getShowColumnsWithCustomOption(
                formId,
                property -> !(
                        property instanceof BillNoField
                                || property instanceof CreateDateField
                                || property instanceof NoCodeModifierField
                                || property instanceof IAttachmentProp
                                || property instanceof IPictureProp
                                || property instanceof GeoPointProp
                                || property.getParent() instanceof EntryType
                                || property instanceof INoCodeRichTextProp
                                || property instanceof NameVersionEntryProp
                                //图形字段类型不显示
                                || property instanceof INoCodeGraphicDisplayProp
                )
                , NcEntityTypeUtil::defaultOptionCustom);
        Map<String, Object> ret = new HashMap<>(2);
        ret.put("displayProps", showColumns);
        Instant endTime = Instant.now();
        // The elapsed time runs from before the formId lookup to after the map is filled, in
        // milliseconds.
        return RestApiServiceData.ofTrue(getQueryResponse(ret), Duration.between(startTime, endTime).toMillis());
    }

    /**
     * 查询表单关联表单
     *
     * @return 关联表单树
     */
    private RestApiServiceData<RestApiQueryResult> getRefBillTree(RestApiQueryParam param) {
        Instant startTime = Instant.now();
        String appId = param.getRequest().getHttpQueryString().get("appId");
        NoCodeTreeNode treeData = NcEntityTypeUtil.buildRefBillTreeData(appId, null, "true");
        Map<String, Object> ret = new HashMap<>(2);
        // Like displayProps, the tree sits under a single key, so the response row holds exactly
        // one entry.
        ret.put("treeData", treeData);
        Instant endTime = Instant.now();
        return RestApiServiceData.ofTrue(getQueryResponse(ret), Duration.between(startTime, endTime).toMillis());
    }

    private RestApiResponse<RestApiQueryResult> getQueryResponse(Map<String, Object> resultMap) {
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        RestApiQueryResult result = new RestApiQueryResult();
        response.setData(result);
        // The whole map becomes one row, so clients read displayProps or treeData from the first
        // element of rows.
        result.setRows(Lists.newArrayList(resultMap));
        return response;
    }

}
