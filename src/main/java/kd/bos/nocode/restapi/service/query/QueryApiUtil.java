/*
 * Loads one page of form records in two passes so that a filter on entry fields narrows which
 * entry rows are returned, not only which records. The first pass loads just the ids of the
 * requested page using every filter. The second pass queries the selected fields for those ids,
 * again restricted by the first filter, and groups the flat rows by id. Each group is then rebuilt
 * into one loaded-style object.
 */
package kd.bos.nocode.restapi.service.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.ComparatorUtil;
import kd.bos.nocode.restapi.handle.QueryApiFormatUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询工具类
 *
 */
public class QueryApiUtil {


    private QueryApiUtil() {
    }


    /**
     * 按全部过滤条件（含列表方案与数据权限）分页查询，按第一个过滤条件取分录，并将查询结果转换为需要的动态对象
     *
     * @return result
     */
    public static List<DynamicObject> query(RestApiQueryParam param, QFilter[] filters) {
        // Only the first filter is reapplied in the second pass; the full array is used only to
        // pick which ids make up the page.
        QFilter filter = null;
        if (!CollectionUtil.isEmpty(filters)) {
            filter = filters[0];
        }

        // Loading only "id" keeps this pass cheap; page_no minus one is passed as the page index,
        // with the same order and page size as the caller asked for.
        DynamicObject[] objects = BusinessDataServiceHelper.load(param.getFormId(), "id",
                filter == null ? null : filters, param.getOrder_by(), param.getPage_no() - 1, param.getPage_size());

        if (CollectionUtil.isEmpty(objects)) {
            return Collections.emptyList();
        }

        Set<Object> ids = Arrays.stream(objects)
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", ids);
        if (filter != null) {
            qFilter.and(filter);
        }
        Set<String> newSelectSet = ComparatorUtil.getSelect(param.getSelect());

        // "id" must be in the select list because the grouping below reads it from every row.
        newSelectSet.add("id");

        DynamicObjectCollection collection = QueryServiceHelper.query(param.getFormId(), String.join(",", newSelectSet), new QFilter[]{qFilter}, param.getOrder_by());

        if (CollectionUtil.isEmpty(collection)) {
            return Collections.emptyList();
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(NcEntityTypeUtil.getRealBillEntityNumber(param.getFormId()));

        // A LinkedHashMap keeps the groups in the order their ids first appear in the ordered
        // query. For example, rows (1,a), (1,b), (2,c) become two groups, 1 with [a,b] and 2 with
        // [c], yielding two objects.
        Map<Object, List<DynamicObject>> idMap = collection.stream().collect(Collectors.groupingBy(it -> it.get("id"), LinkedHashMap::new, Collectors.toList()));

        return queryObjListToLoadObjList(idMap.values(), type, newSelectSet, null);
    }

    /**
     * Null and empty input both give an empty list. Groups that the converter turns into null are
     * dropped, so the result can be shorter than sourceList.
     */
    public static List<DynamicObject> queryObjListToLoadObjList(Collection<List<DynamicObject>> sourceList,
                                                                DynamicObjectType targetType, Set<String> select, String fullParentPropName) {
        if (sourceList == null) {
            return Collections.emptyList();
        }

        if (sourceList.isEmpty()) {
            return Collections.emptyList();
        }

        List<DynamicObject> targetList = new ArrayList<>(sourceList.size());
        for (List<DynamicObject> srcList : sourceList) {
            DynamicObject result = QueryApiFormatUtil.queryObjToLoadObj(srcList, targetType, select, fullParentPropName);
            if (result != null) {
                targetList.add(result);
            }
        }
        return targetList;
    }


}
