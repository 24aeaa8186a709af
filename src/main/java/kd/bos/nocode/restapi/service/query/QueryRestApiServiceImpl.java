/*
 * Serves a list query for a form and returns one page of rows with a total count. Handlers run in
 * a fixed order, and any handler whose pair key is true ends the request with its own answer:
 * first the system handler, then the view-permission check (skipped for share pages), then field
 * statistics, then entry queries. Otherwise the method settles the select fields and drops fields
 * the user may not view. It then builds filters from the request and the list schema, loads the
 * page, and puts any selected records in front. Finally it serializes the rows and counts matching
 * ids to set the last-page flag.
 */
package kd.bos.nocode.restapi.service.query;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.ComparatorUtil;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.core.util.DynamicObjectUtil;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.statistics.FieldStatisticsService;
import kd.bos.nocode.restapi.service.sys.SysServiceHelpHandle;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListSchemaUtils;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * 单据查询接口实现类
 *
 */
public class QueryRestApiServiceImpl implements QueryRestApiService {

    private static final Log LOG = LogFactory.getLog(QueryRestApiServiceImpl.class);

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        LOG.debug("lang={}", Lang.get().toString());
        // The system handler runs before the permission check, so requests it takes are answered
        // without a form permission check.
        Pair<Boolean, RestApiServiceData<RestApiQueryResult>> sysHandle = SysServiceHelpHandle.sysCustomHandle(param);
        if(Boolean.TRUE.equals(sysHandle.getKey())){
            return sysHandle.getValue();
        }
        String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(param.getFormId());
        String appId=param.getAppNumber();
        // 分享页面不控制权限
        boolean share = NoCodePermHelper.isShare(null, null, param.getShareId());
        if (!share) {
            try {
                NoCodePermHelper.verifyFuncPermPassTemp(FuncPermItemEnum.view, appId, formNumber);
            } catch (Exception e) {
                return new RestApiServiceData<>(false, new RestApiResponse<>(), 0L, RestApiErrorCode.ERROR.getStatusCode(), "无表单权限", e);
            }
        }

        // 字段统计
        Pair<Boolean, RestApiServiceData<RestApiQueryResult>> statHandle = new FieldStatisticsService().handle(param);
        if(Boolean.TRUE.equals(statHandle.getKey())){
            return statHandle.getValue();
        }

        // 分录查询特殊处理
        Pair<Boolean, RestApiServiceData<RestApiQueryResult>> entryHandle = new EntryQueryService().handle(param);
        if (Boolean.TRUE.equals(entryHandle.getKey())) {
            return entryHandle.getValue();
        }

        LOG.debug("nocode QueryRestApiServiceImpl execute begin");

        // 查询 select 字段

        //整理Select字段， 如果用户没有给出Select字段则默认使用列表展示的配置字段
        if (StringUtils.isBlank(param.getSelect())) {
            List<String> fieldKeys = new ArrayList<>();
            String displayProperty = (String) param.getRequest().getHttpQueryString().get("displayProperty");
            if (StringUtils.isNotBlank(displayProperty)) {
                String[] fields = displayProperty.split(",");
                for (String field : fields) {
                    fieldKeys.add(field);
                }
            }
            Set<String> selectSet = ListConfigUtils.sureSelectSet(formNumber, fieldKeys);
            // This mutates param, and later steps read the select through it.
            param.setSelect(selectSet);
        }

        if (!share) {
            // 过滤没有查看权限的字段
            Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(formNumber);
            // Date-range fields are checked against their base key with the text "_startdate" or
            // "_enddate" removed. For example, "due_startdate" is dropped when "due" is hidden.
            param.getSelect().removeIf(selectField -> {
                if (selectField.endsWith("_startdate")) {
                    return hides.contains(selectField.replace("_startdate", ""));
                } else if (selectField.endsWith("_enddate")) {
                    return hides.contains(selectField.replace("_enddate", ""));
                }
                return hides.contains(selectField);
            });
        }

        //重组select中的查询参数

        Set<String> newSelectSet = ComparatorUtil.getSelect(param.getSelect());

        // 构造查询参数
        Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param, newSelectSet);
        QFilter[] selectFilters = qFilterPair.getValue();

        // 列表schema权限
        String schemaId = (String) param.getRequest().getHttpQueryString().get("schemaId");
        // The list schema named by the schemaId query value adds its data filters on top of
        // selectFilters; the share flag is passed along.
        QFilter[] listDataFilters = ListSchemaUtils.getListDataFilter(appId, formNumber, schemaId, selectFilters, share);

        LOG.debug("去掉null之前，过滤器filter={}", Arrays.toString(listDataFilters));
        // 可能存在null值
        QFilter[] filters = Arrays.stream(listDataFilters).filter(Objects::nonNull).toArray(QFilter[]::new);
        LOG.debug("去掉null之后，过滤器filter={}", Arrays.toString(filters));

        RestApiQueryResult result = new RestApiQueryResult();

        long startTime = System.currentTimeMillis();

        boolean filterHasEntry = qFilterPair.getKey();

        // 获取数据
        String orderBy = param.getOrder_by();
        if (StringUtils.isEmpty(orderBy)) {
            orderBy = "id desc";
        }
        // 上级部门排序需要特殊处理下
        orderBy = handleParentOrg(formNumber, orderBy);
        DynamicObject[] dynamicObjects;
        if (filterHasEntry) {
            // 如果过滤条件有分录字段，则会影响到分录字段的查询结构展示， 使用另外的queryApi查询
            dynamicObjects = QueryApiUtil.query(param, filters).toArray(new DynamicObject[0]);
        } else {

            String selectFields = String.join(",", newSelectSet);
            dynamicObjects = BusinessDataServiceHelper.load(formNumber, selectFields, filters, orderBy, param.getPage_no() - 1, param.getPage_size());
        }
        // Selected ids are loaded separately and placed ahead of the page.
        if (!param.getSelectedIds().isEmpty()) {
            // 数据增加勾选数据内容
            dynamicObjects = appendSelectedObjs(dynamicObjects, formNumber, newSelectSet, param);
        }

        long endTime = System.currentTimeMillis();
        LOG.debug("nocode QueryRestApiServiceImpl execute query data:" + (endTime - startTime));


        List<Map<String, Object>> rows;
        // Either serializes raw property values using an entity type cut down to the select set,
        // or builds display-value maps rooted at "$".
        if (param.isDyObjResult()) {
            rows = DynamicObjectUtil.serializeToMap(dynamicObjects, EntityMetadataCache.getSubDataEntityType(formNumber, newSelectSet));
        } else {
            // 名称返回
            rows = PropertyHandleUtil.toMapListRootByColumn(formNumber, "$", dynamicObjects, newSelectSet);
        }

        long serializeEndTime = System.currentTimeMillis();

        LOG.debug("nocode QueryRestApiServiceImpl execute serializeToMap:" + (serializeEndTime - endTime));

        if (rows == null) {
            rows = Collections.emptyList();
        }

        result.setRows(rows);

        // The total counts "id" over the same filters, with no paging. The last-page flag is set
        // when fewer rows than the page size came back or when page_no times page_size reaches the
        // total. For example, page 3 of size 20 with a total of 55 is the last page, since 60 >=
        // 55. Appended selected records count toward the row size.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), formNumber, "id", filters, null)) {

            int totalCount = dataSet.count("id", true);
            result.setTotalCount(totalCount);
            result.setLastPage(result.getRows().size() < param.getPage_size() || param.getPage_no() * param.getPage_size() >= totalCount);
        } catch (Exception e) {
            result.setLastPage(result.getRows().size() < param.getPage_size());
            LOG.debug("查询总数报错", new RestApiException(e));
        }

        result.setPageNo(param.getPage_no());
        result.setPageSize(param.getPage_size());
        long setTotalEndTime = System.currentTimeMillis();
        LOG.debug("nocode QueryRestApiServiceImpl execute setTotalCount:" + (setTotalEndTime - serializeEndTime));
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(result);
        LOG.debug("nocode QueryRestApiServiceImpl execute end");
        // endTime marks the end of the data load, so the reported span leaves out serialization
        // and counting.
        return RestApiServiceData.ofTrue(response, startTime, endTime);
    }

    /**
     * Changes the order only for two specific form numbers, replacing each occurrence of "parent"
     * in orderBy; for example, "parent asc" becomes "structure.viewparent.name asc".
     */
    private String handleParentOrg(String formNumber, String orderBy) {
        if (!formNumber.equals("bos_adminorg") && !formNumber.equals("PKJP6FA0=V1")) {
            return orderBy;
        }
        return orderBy.replace("parent", "structure.viewparent.name");
    }

    /**
     * 补充数据
     *
     * @param dynamicObjects 之前的
     * @param formNumber     单据标识
     * @param newSelectSet   字段
     * @param param          参数
     * @return objs
     */
    private DynamicObject[] appendSelectedObjs(DynamicObject[] dynamicObjects, String formNumber, Set<String> newSelectSet, RestApiQueryParam param) {
        // The primary key name falls back to "id" when the entity type declares none.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(formNumber);
        String pkName = "id";
        if (dt.getPrimaryKey() != null) {
            pkName = dt.getPrimaryKey().getName();
        }

        Object[] selectedPks = new Object[param.getSelectedIds().size()];
        for (int i = 0; i < param.getSelectedIds().size(); i++) {
            // Each selected id is converted to the key's value type so the "in" filter compares
            // like types.
            selectedPks[i] = NcEntityTypeUtil.convertPKValueType(dt, param.getSelectedIds().get(i));
        }

        QFilter idsQFilter = new QFilter(pkName, "in", selectedPks);
        // This load uses neither ordering nor paging, so every selected record that matches the
        // key filter is returned.
        DynamicObject[] objs = BusinessDataServiceHelper.load(formNumber, String.join(",", newSelectSet), new QFilter[]{idsQFilter});

        // 前面数据
        List<DynamicObject> listDyn = new ArrayList<>(dynamicObjects.length + objs.length);
        // Selected records come first, then the page. No de-duplication is done, so a record that
        // is both selected and on the page appears twice.
        listDyn.addAll(Arrays.asList(objs));

        listDyn.addAll(Arrays.asList(dynamicObjects));
        return listDyn.toArray(new DynamicObject[listDyn.size()]);
    }

    private void addParentField(List<Map<String, Object>> rows) {
        rows.forEach(this::addParentField);
    }

    private void addParentField(Map<String, Object> row) {
        // The row id is parsed from its string form; a non-numeric id throws
        // NumberFormatException.
        Long id = Long.parseLong(String.valueOf(row.get("id")));
        //获取物理模式的组织架构的直接上级id
        Map<Long, Long> directSuperiorOrg = OrgUnitServiceHelper.getDirectSuperiorOrg("01", Collections.singletonList(id));
        Long parentId = directSuperiorOrg.get(id);
        final Map<String, Object> parent = new HashMap<>(2);
        // A missing or zero parent id leaves the name empty. An empty property map for a real
        // parent also gives an empty name.
        if (!Objects.isNull(parentId) && parentId != 0) {
            Map<String, Object> parentProperties = OrgUnitServiceHelper.getOrgProperty(parentId, Lists.newArrayList("name"));
            String name = "";
            if (MapUtils.isEmpty(parentProperties)) {
                name = "";
            } else {
                // 获取当前语言
                name = ((ILocaleString)parentProperties.get("name")).getLocaleValue();
            }
            parent.put("id", parentId);
            parent.put("name", name);
        } else {
            parent.put("id", parentId);
            parent.put("name", "");
        }
        // Only the parent's name is written, and it overwrites any existing "parent" value in the
        // row.
        row.put("parent", parent.get("name"));
    }

}
