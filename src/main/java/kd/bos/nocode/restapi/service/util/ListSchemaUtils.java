/*
 * Builds the combined query filters for a list view and maps each matching record's primary key to
 * its 1-based position in a given sort order. getId2NumberMap gets its filters from
 * getListDataFilter with share set to false, so permission filters apply unless the app is a
 * template app.
 */
package kd.bos.nocode.restapi.service.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

public class ListSchemaUtils {
    public static Map<Object,Integer> getId2NumberMap(String appId, String entityNumber, String schemaId, String orderBy, QFilter[] tempFilters){
        //返回当前单据全量的主键-序号映射
        QFilter[] listDataFilter = getListDataFilter(appId, entityNumber,
                schemaId, tempFilters,false);
        // The limit of -1 loads every matching key; for keys [7, 3, 9] in that order, the map
        // built below is {7=1, 3=2, 9=3}, and Collectors.toMap would throw IllegalStateException
        // on a repeated key.
        List<Object> allIdList = QueryServiceHelper.queryPrimaryKeys(entityNumber, listDataFilter, orderBy, -1);
        return IntStream.range(0, allIdList.size()).boxed().collect(Collectors.toMap(allIdList::get, e -> e + 1));
    }

    /**
     * tempFilters must be non-null, since Arrays.stream rejects null. The result holds caller
     * filters, then schema filters, then permission filters. A non-empty schemaId must parse as a
     * long, or NumberFormatException is thrown.
     */
    public static QFilter[] getListDataFilter(String appId, String entityNumber, String schemaId, QFilter[] tempFilters,boolean share) {
        List<QFilter> listDataFilters = Arrays.stream(tempFilters).collect(Collectors.toList());
        if (StringUtils.isNotEmpty(schemaId)) {
            QFilter[] schemaFilters = ListSchemaService.create().getSchemaFilters(Long.parseLong(schemaId));
            listDataFilters.addAll(Arrays.stream(schemaFilters).collect(Collectors.toList()));
        }
        //增加权限过滤
        if (!share && !NcEntityTypeUtil.queryTemplateAppIds().contains(appId)) {
            List<QFilter> permFilters = NoCodePermHelper.getDataPermFilters(entityNumber);
            if (CollectionUtils.isNotEmpty(permFilters)) {
                listDataFilters.addAll(permFilters);
            }
        }
        return listDataFilters.toArray(new QFilter[0]);
    }
}
