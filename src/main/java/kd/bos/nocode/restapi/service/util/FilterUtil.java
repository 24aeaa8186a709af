/*
 * Builds arrays of ORM query filters for REST list queries on no-code forms. Each entry point
 * merges up to four sources: a filter expression parsed by FilterVisitor, built-in scope filters
 * for the organization and user entities, a fuzzy full-text search filter, and, on the
 * request-based paths, an exclusion of already selected primary keys. The entity metadata is
 * looked up from the real bill entity number behind the form id. It is set on
 * FilterVisitor.mainEntityType before each Parse call. checkValue is separate and rejects
 * multi-value lists for single-value comparison types.
 */
package kd.bos.nocode.restapi.service.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.core.util.QFilterUtil;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class FilterUtil {

    private FilterUtil() {
    }

    /**
     * One shared instance, used by handleListSchemaFilter to load the filter rows of a saved list
     * schema by its numeric id.
     */
    private static final ListSchemaService LIST_SCHEMA_SERVICE = ListSchemaService.create();

    /**
     * Passes origin as false, so the organization and user scope filters are applied.
     */
    public static QFilter[] getQFilters(String formId, String filterStr, String searchText) {
        return getQFilters(formId, filterStr, searchText, false);
    }


    /**
     * With origin true the scope filters are skipped. Scope is null on this path, so only the
     * embedded filters are added and never the role-based ones. Filters are returned as separate
     * array entries in this order: scope, parsed expression, search.
     */
    public static QFilter[] getQFilters(String formId, String filterStr, String searchText, boolean origin) {
        List<QFilter> filters = new ArrayList<>(10);
        if (!origin) {
            handleOrgOrUserFilter(formId, filters);
        }
        // When there is neither an expression nor search text, the metadata lookup is skipped. The
        // result then holds only the scope filters, or is empty for a form that is neither
        // organization nor user.
        if (StringUtils.isEmpty(filterStr) && StringUtils.isEmpty(searchText)) {
            return filters.toArray(new QFilter[0]);
        }

        MainEntityType dt = EntityMetadataCache.getDataEntityType(NcEntityTypeUtil.getRealBillEntityNumber(formId));

        if (StringUtils.isNotEmpty(filterStr)) {
            // The parser reads the entity type from this field, so it must be set before Parse, or
            // the expression would be resolved against whatever type was set earlier.
            FilterVisitor.mainEntityType.set(dt);
            QFilter filter = FilterVisitor.Parse(filterStr.trim());
            // Parse can yield null, for example for an expression that produces no condition, and
            // null entries are kept out of the array.
            if (Objects.nonNull(filter)) {
                filters.add(filter);
            }
        }

        if (StringUtils.isNotEmpty(searchText)) {
            QFilter searchQFilter = getSearchQFilter(searchText, formId);
            if (Objects.nonNull(searchQFilter)) {
                filters.add(searchQFilter);
            }
        }
        return filters.toArray(new QFilter[0]);
    }


    public static QFilter[] getQFilters(String formId, String filterStr) {
        return getQFilters(formId, filterStr, false);
    }

    /**
     * Delegates with null search text, so only scope filters and the parsed expression can appear.
     */
    public static QFilter[] getQFilters(String formId, String filterStr, boolean origin) {
        return getQFilters(formId, filterStr, null, origin);
    }


    /**
     * The order differs from the string-based path: the expression comes first, then the scope
     * filters, with scope taken from the withScope query parameter. Search text comes from the
     * "search" query parameter, and selected ids are excluded last. The Boolean in the returned
     * pair is always false.
     */
    public static Pair<Boolean, QFilter[]> getQFilters(RestApiParam<Map<String, Object>> apiParam) {
        List<QFilter> qFilters = new ArrayList<>(10);
        Map<String, String> httpQueryString = apiParam.getRequest().getHttpQueryString();
        String filterParam = apiParam.getRequest().getFilter();

        String formId = apiParam.getRequest().getFormId();
        // Loaded lazily, only when an expression or selected ids need the metadata.
        MainEntityType dt = null;

        if (StringUtil.isNotEmpty(filterParam)) {
            if (dt == null) {
                dt = EntityMetadataCache.getDataEntityType(NcEntityTypeUtil.getRealBillEntityNumber(formId));
            }
            FilterVisitor.mainEntityType.set(dt);
            //增加逻辑处理从提交的表达式中解析自定义过滤条件：Filter=code<6,name like xiao
            QFilter qFitler = FilterVisitor.Parse(filterParam.trim());
            if (qFitler != null) {
                qFilters.add(qFitler);
            }
        }

        handleOrgOrUserFilter(apiParam, qFilters);


        // 全文搜索
        String searchText = httpQueryString.get("search");
        if (StringUtils.isNotEmpty(searchText)) {
            // Resolves the entity from apiParam.getFormId(), not from the request form id used for
            // the expression.
            QFilter searchQFilter = getSearchQFilter(searchText, apiParam.getFormId());
            if (Objects.nonNull(searchQFilter)) {
                qFilters.add(searchQFilter);
            }
        }

        // 排除已选择的主键数据
        if (!apiParam.getSelectedIds().isEmpty()) {
            if (dt == null)
                dt = EntityMetadataCache.getDataEntityType(NcEntityTypeUtil.getRealBillEntityNumber(formId));
            // Each selected id is converted to the primary key's value type so the "not in"
            // compares like with like.
            Object[] selectedPks = new Object[apiParam.getSelectedIds().size()];
            for (int i = 0; i < apiParam.getSelectedIds().size(); i++) {
                selectedPks[i] = NcEntityTypeUtil.convertPKValueType(dt, apiParam.getSelectedIds().get(i));
            }
            // Falls back to "id" when the metadata has no primary key.
            String pkName = "id";
            if (dt.getPrimaryKey() != null) {
                pkName = dt.getPrimaryKey().getName();
            }
            QFilter idsQFilter = new QFilter(pkName, "not in", selectedPks);
            // With no other condition, the exclusion stands alone.
            if (qFilters.isEmpty()) {
                qFilters.add(idsQFilter);
            } else {
                // Starting from null, the two-argument combineFilter folds every collected filter
                // into one. The result is then ANDed with the exclusion. Example: [expr,
                // orgFilter, search] with selected ids 1 and 2 becomes a single filter made from
                // the three, AND pk not in (1, 2).
                QFilter qFilterResult = null;
                for (QFilter qFilter : qFilters) {
                    qFilterResult = kd.bos.entity.filter.FilterUtil.combineFilter(qFilterResult, qFilter);
                }
                qFilterResult = kd.bos.entity.filter.FilterUtil.combineFilter(qFilterResult, idsQFilter, LogicOperate.AND);
                // Clearing is needed so the folded filter replaces its parts instead of appearing
                // next to them in the array.
                qFilters.clear();
                qFilters.add(qFilterResult);
            }
        }

        QFilter[] fitlerArray = qFilters.toArray(new QFilter[0]);
        return new Pair<>(false, fitlerArray);
    }

    private static void handleOrgOrUserFilter(RestApiParam<Map<String, Object>> param, List<QFilter> qFilters) {
        // withScope defaults to "false". Role-based filters are added only when the query carries
        // exactly withScope=true.
        String scope = param.getRequest().getHttpQueryString().getOrDefault("withScope", "false");
        handleOrgOrUserFilter(param.getFormId(), qFilters, scope);
    }


    private static void handleOrgOrUserFilter(String formId, List<QFilter> qFilters) {
        handleOrgOrUserFilter(formId, qFilters, null);
    }

    /**
     * 这里主要是解决bos_adminorg,bos_user两个基础资料权限问题
     *
     * @param formId
     * @param qFilters
     */
    private static void handleOrgOrUserFilter(String formId, List<QFilter> qFilters, String scope) {
        // flag is true only when scope is exactly "true" and the current user is not reported as a
        // platform manager. The formId-only overloads pass null, so they never get role filters.
        boolean flag = "true".equals(scope) && !NoCodePermHelper.checkUserPlatManageInNoCode();
        long uid = RequestContext.get().getCurrUserId();
        // 说明是组织相关接口
        if ("bos_adminorg".equalsIgnoreCase(NcEntityTypeUtil.getRealBillEntityNumber(formId))) {
            // 这里控制了组织单元的范围
            qFilters.addAll(QFilterUtil.getOrgEmbeddedFilters());
            if (flag) {
                // The role-based organization filter for the current user is appended after the
                // embedded filters. Forms other than the two handled here get no scope filters at
                // all.
                QFilter orgFilter = NoCodePermissionServiceHelper.getSystemRoleOrgFilter(uid, true);
                qFilters.add(orgFilter);
            }
        } else if ("bos_user".equalsIgnoreCase(NcEntityTypeUtil.getRealBillEntityNumber(formId))) {
            // 说明是用户相关接口
            // 这里控制了用户的范围
            qFilters.addAll(QFilterUtil.getUserEmbeddedFilters());
            if (flag) {
                QFilter userFilter = NoCodePermissionServiceHelper.getSystemRoleUserFilter(uid, true);
                qFilters.add(userFilter);
            }
        }
    }

    /**
     * 解析查询条件以及自定义参数，拼接到QFilter[]
     *
     * @param apiParam
     * @return
     */
    public static Pair<Boolean, QFilter[]> getQFilters(RestApiParam<Map<String, Object>> apiParam, Set<String> searchFields) {
        // Behaves like the single-argument request overload. The difference is that full-text
        // search is limited to the given field names. The real entity number is resolved once and
        // reused for both metadata lookups.
        List<QFilter> qFilters = new ArrayList<>(10);
        Map<String, String> httpQueryString = apiParam.getRequest().getHttpQueryString();
        String filterParam = apiParam.getRequest().getFilter();

        String formId = apiParam.getRequest().getFormId();
        String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(formId);
        MainEntityType dt = null;
        if (StringUtil.isNotEmpty(filterParam)) {
            if (dt == null) {
                dt = EntityMetadataCache.getDataEntityType(formNumber);
            }
            FilterVisitor.mainEntityType.set(dt);
            //增加逻辑处理从提交的表达式中解析自定义过滤条件：Filter=code<6,name like xiao
            QFilter qFitler = FilterVisitor.Parse(filterParam.trim());
            if (qFitler != null) {
                qFilters.add(qFitler);
            }
        }
        handleOrgOrUserFilter(apiParam, qFilters);


        // 全文搜索
        String searchText = httpQueryString.get("search");
        if (StringUtils.isNotEmpty(searchText)) {
            // Passes searchFields, so only properties with those names are searched.
            QFilter searchQFilter = getSearchQFilter(searchText, apiParam.getFormId(), searchFields);
            if (Objects.nonNull(searchQFilter)) {
                qFilters.add(searchQFilter);
            }
        }

        // 排除已选择的主键数据
        if (!apiParam.getSelectedIds().isEmpty()) {
            if (dt == null)
                dt = EntityMetadataCache.getDataEntityType(formNumber);
            Object[] selectedPks = new Object[apiParam.getSelectedIds().size()];
            for (int i = 0; i < apiParam.getSelectedIds().size(); i++) {
                selectedPks[i] = NcEntityTypeUtil.convertPKValueType(dt, apiParam.getSelectedIds().get(i));
            }
            String pkName = "id";
            if (dt.getPrimaryKey() != null) {
                pkName = dt.getPrimaryKey().getName();
            }
            QFilter idsQFilter = new QFilter(pkName, "not in", selectedPks);
            if (qFilters.isEmpty()) {
                qFilters.add(idsQFilter);
            } else {
                QFilter qFilterResult = null;
                for (QFilter qFilter : qFilters) {
                    qFilterResult = kd.bos.entity.filter.FilterUtil.combineFilter(qFilterResult, qFilter);
                }
                qFilterResult = kd.bos.entity.filter.FilterUtil.combineFilter(qFilterResult, idsQFilter, LogicOperate.AND);
                qFilters.clear();
                qFilters.add(qFilterResult);
            }
        }
        QFilter[] fitlerArray = qFilters.toArray(new QFilter[0]);
        return new Pair<>(false, fitlerArray);
    }

    private static void handleListSchemaFilter(RestApiParam<Map<String, Object>> apiParam, List<QFilter> qFilters) {
        // 处理高级列表-列表方案中的过滤条件
        Map<String, String> httpQueryString = apiParam.getRequest().getHttpQueryString();
        // Does nothing unless schemaId is present. A value that is not a valid long makes
        // Long.parseLong throw NumberFormatException.
        String schemaId = httpQueryString.get("schemaId");
        if (StringUtils.isNotEmpty(schemaId)) {
            String formId = apiParam.getFormId();
            List<Map<String, Object>> filterRows = LIST_SCHEMA_SERVICE.getFilterRows(Long.parseLong(schemaId));

            // Turns the saved schema rows into an expression string in the same syntax that
            // FilterVisitor parses.
            String filterStr = ListFilterConfigUtils.buildFilter(filterRows, formId);

            // Goes through the two-argument overload with origin false. For organization or user
            // forms this adds the embedded scope filters again alongside the schema condition.
            QFilter[] defaultFilters = FilterUtil.getQFilters(formId, filterStr);

            // The resulting filters are appended to the caller's list as separate entries, not
            // combined.
            CollectionUtils.addAll(qFilters, defaultFilters);
        }
    }

    /**
     * 拼装全文搜索filter
     *
     * @param searchText
     * @param formId
     * @return
     */
    private static QFilter getSearchQFilter(String searchText, String formId) {
        // Searches across every property of the main entity.
        String entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(formId);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
        Collection<IDataEntityProperty> properties = dt.getProperties();
        return FuzzySearchUtils.getSearchQFilter(entityNumber, properties, searchText);
    }

    /**
     * 拼装全文搜索filter（可指定全文过滤字段）
     *
     * @param searchText
     * @param formId
     * @return
     */
    private static QFilter getSearchQFilter(String searchText, String formId, Set<String> fields) {
        String entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(formId);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
        Collection<IDataEntityProperty> properties = dt.getProperties();

        // Keeps only properties whose names appear in fields, in the entity's property order.
        // Names with no matching property are ignored, and an empty set gives an empty property
        // list.
        List<IDataEntityProperty> searchProperties = new ArrayList<>(fields.size());
        properties.forEach(e -> {
            String name = e.getName();
            if (fields.contains(name)) {
                searchProperties.add(e);
            }
        });

        return FuzzySearchUtils.getSearchQFilter(entityNumber, searchProperties, searchText);
    }

    /**
     * 值不能是数组的比较方式
     */
    private static final List<String> COMPARE_TYPE_IDS = Arrays.asList(
            CompareTypeEnum.EQUAL.getId(),
            CompareTypeEnum.NOTEQUAL.getId(),
            CompareTypeEnum.LIKE.getId(),
            CompareTypeEnum.NOTLIKE.getId(),
            CompareTypeEnum.LEFTLIKE.getId(),
            CompareTypeEnum.RIGHTLIKE.getId(),
            CompareTypeEnum.GREATER.getId(),
            CompareTypeEnum.LESS.getId(),
            CompareTypeEnum.GREATEROREQUAL.getId(),
            CompareTypeEnum.LESSOREQUAL.getId()
    );

    /**
     * 校验上述比较方式的值不能有多个
     *
     * @param fieldName
     * @param type
     * @param value
     */
    public static void checkValue(String fieldName, String type, List<FilterValue> value) {
        // Throws only when the type is one of the listed single-value comparisons and more than
        // one value is given. An empty or single-element list passes. Types not in the list may
        // carry any number of values.
        if (COMPARE_TYPE_IDS.contains(type) && value.size() > 1) {
            throw new RestApiException(RestApiErrorCode.DATA_INVALID, "条件字段 %s 比较方式的值不能是数组", new Object[]{fieldName});
        }
    }

}
