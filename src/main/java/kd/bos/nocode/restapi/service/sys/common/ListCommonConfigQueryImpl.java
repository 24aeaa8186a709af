/*
 * Builds the list filter, list item and list tree configuration for one form and returns all three
 * as one row of the query result. All three lists start empty, so an unknown form still returns
 * the three keys. Unless the share parameter is "true", fields the user may not view are removed
 * from the item and filter lists. When called from the designer and not from a referenced bill,
 * entry and graphic display fields are also dropped from the item list.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.nocode.ext.property.NoCodeGraphicDisplayProp;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;

/**
 * 作用: 获取列表过滤配置,全部配置
 */
public class ListCommonConfigQueryImpl implements QueryRestApiService {
    private static final String REGEX="/list_config/common/query?";
    private static final Pattern PATTERN = Pattern.compile(REGEX);
    @Override
    public boolean match(String path) {
        return PATTERN.matcher(path).find();
    }

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param){
        long startTime = System.currentTimeMillis();

        String appId = (String) param.getRequest().getHttpQueryString().get("appId");
        String formId = (String) param.getRequest().getHttpQueryString().get("formId");
        // Only the exact string "true" enables share mode; any other value, or a missing
        // parameter, keeps the permission filtering below.
        String share = (String) param.getRequest().getHttpQueryString().getOrDefault("share","false");
        Map<String,Object> resultMap = new HashMap<>(2);

        resultMap.put("listFilterConfig", new ArrayList<>(0));
        resultMap.put("listItemConfig", new ArrayList<>(0));
        resultMap.put("listTreeConfig", new ArrayList<>(0));

        // The existence check uses the real bill entity number derived from formId, while the
        // metadata lookups below use formId itself.
        if(!FormMetadataUtils.existByFormNumber(NcEntityTypeUtil.getRealBillEntityNumber(formId))){
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(getQueryResponse(resultMap), startTime, endTime);
        }

        MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
        List<String> fieldKeys = new ArrayList<>();
        String displayProperty = (String) param.getRequest().getHttpQueryString().get("displayProperty");

        if(StringUtils.isNotBlank(displayProperty)){
            // A displayProperty of "name,age" gives the keys [name, age], which both config
            // builders receive; a blank value passes an empty list.
            String[] fields = displayProperty.split(",");
            for(String field:fields){
                fieldKeys.add(field);
            }
        }

        List<Map<String, Object>> filterColumns = ListFilterConfigUtils.getFilterColumns(dt,false,fieldKeys);

        List<Map<String, Object>> listItemConfig = ListConfigUtils.getListItemConfig(formId,false, fieldKeys);
        // The tree config is built before the permission removals below run, and it gets the share
        // flag itself rather than being filtered here.
        List<Map<String, Object>> listTreeConfig = ListConfigUtils.getListTreeConfig(formId, listItemConfig,"true".equals(share));

        // 如果非分享模式需要进行权限控制
        if(!"true".equals(share)) {
            // 获取隐藏字段
            Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(formId);
            listItemConfig.removeIf(e -> {
                String field1 = (String) e.get("number");
                // Date range fields carry a _startdate or _enddate suffix, so they are hidden by
                // their base field: "f1_startdate" is removed when "f1" is in the hidden set.
                if (field1.endsWith("_startdate")) {
                    return hides.contains(field1.replace("_startdate", ""));
                }
                if (field1.endsWith("_enddate")) {
                    return hides.contains(field1.replace("_enddate", ""));
                }
                return hides.contains(field1);
            });
            filterColumns.removeIf(e -> {
                String field1 = (String) e.get("fieldName");
                if (field1.endsWith("_startdate")) {
                    return hides.contains(field1.replace("_startdate", ""));
                }
                if (field1.endsWith("_enddate")) {
                    return hides.contains(field1.replace("_enddate", ""));
                }
                return hides.contains(field1);
            });
        }

        // Both flags default to false when missing, so these removals happen only when
        // fromdesigner is "true" and fromrefbill is not.
        if (!Boolean.parseBoolean((String) param.getRequest().getHttpQueryString().get("fromrefbill")) && Boolean.parseBoolean((String) param.getRequest().getHttpQueryString().get("fromdesigner"))) {
            listItemConfig.removeIf(e -> dt.getProperty((String) e.get("number")) instanceof EntryProp);
            // 列表布局工作台不能配置图像控件
            listItemConfig.removeIf(e -> dt.getProperty((String) e.get("number")) instanceof NoCodeGraphicDisplayProp);
        }

        resultMap.put("listFilterConfig",filterColumns);
        resultMap.put("listItemConfig", listItemConfig);
        resultMap.put("listTreeConfig",listTreeConfig);

        long endTime = System.currentTimeMillis();
        return RestApiServiceData.ofTrue(getQueryResponse(resultMap), startTime, endTime);
    }

    private RestApiResponse<RestApiQueryResult> getQueryResponse(Map<String, Object> resultMap) {
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        RestApiQueryResult result = new RestApiQueryResult();
        response.setData(result);
        // The response holds a single row, the map with the keys listFilterConfig, listItemConfig
        // and listTreeConfig.
        result.setRows(Lists.newArrayList(resultMap));
        return response;
    }

}
