/*
 * Decides whether a configured business button is shown for one record by running the button's
 * enable filter against that record. The filter items become field, compare and value maps,
 * ListFilterConfigUtils turns them into a filter string, and the button is visible only if loading
 * the record by primary key with that filter still finds it.
 */
package kd.bos.nocode.restapi.service.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.ext.metadata.wf.info.FilterItem;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class NoCodeBizButtonUtils {

    /**
     * Map keys for each filter row built by getFilterRows and handed to ListFilterConfigUtils.
     */
    public static final String FIELD_NAME = "fieldName";

    public static final String COMPARE_TYPE = "compareType";

    public static final String VALUE = "value";


    /**
     * Returns true without querying when the button has no enable filter, the filter is switched
     * off, pkId is blank, or the rows build to a blank filter string; otherwise it runs one or two
     * queries.
     */
    public static boolean isVisibleByEnableFilterSetting(NoCodeBizButtonAp noCodeBizButtonAp, String formId,
                                                         String pkId) {
        if (noCodeBizButtonAp.getEnableFilter() == null ||!noCodeBizButtonAp.getEnableFilter().isEnable()  || StringUtils.isBlank(pkId)) {
            return true;
        }
        List<FilterItem> filter = noCodeBizButtonAp.getEnableFilter().getValue();
        List<Map<String, Object>> filterRows = getFilterRows(filter);
        ListFilterConfigUtils.clearInvalidFilterRows(formId, filterRows);
        Set<String> needParseFields = ListFilterConfigUtils.getNeedParseFields(filterRows);
        // Some rows need values from the current record, so those fields are read first, matching
        // field "id" against pkId converted to the entity's key type, and the rows are resolved
        // against that record.
        if (CollectionUtils.isNotEmpty(needParseFields)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
            Object id = NcEntityTypeUtil.convertPKValueType(dataEntityType, pkId);
            String selectFields = String.join(",", needParseFields);
            DynamicObject sourceRecord = QueryServiceHelper.queryOne(formId, selectFields, new QFilter("id", "=", id).toArray());
            ListFilterConfigUtils.parseExpression(filterRows, formId, sourceRecord);
        }
        String filters = ListFilterConfigUtils.buildFilter(filterRows, formId);
        if (StringUtils.isBlank(filters)) {
            return true;
        }
        QFilter[] qFilters = FilterUtil.getQFilters(formId, filters);
        BillEntityType dt = NcEntityTypeUtil.getMainEntityType(formId);
        String pkKey = dt.getPrimaryKey().getName();
        Object pk = NcEntityTypeUtil.convertPKValueType(dt, pkId);
        QFilter pkidFilter = new QFilter(pkKey, "=", pk);
        // The record passes only if it matches both the button filter and its own primary key; a
        // null load means it failed the filter or was not found.
        QFilter[] qfilters = (QFilter[]) ArrayUtils.add(qFilters, pkidFilter);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(formId, pkKey, qfilters);
        return dynamicObject != null;
    }

    /**
     * Null or empty input gives Collections.emptyList(), which is immutable; otherwise one
     * three-entry map per item, in input order.
     */
    private static List<Map<String, Object>> getFilterRows(List<FilterItem> filter) {
        if (filter == null || filter.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> result = new ArrayList<>(filter.size());
        for (FilterItem filterItem : filter) {
            Map<String, Object> fItem = new HashMap<>(3);
            fItem.put(FIELD_NAME, filterItem.getFieldName());
            fItem.put(COMPARE_TYPE, filterItem.getCompareType());
            fItem.put(VALUE, filterItem.getValue());
            result.add(fItem);
        }
        return result;
    }
}
