/*
 * Maps each primary key of a form to its 1-based position in a query sorted by the given order.
 */
package kd.bos.nocode.restapi.service.util;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.servicehelper.QueryServiceHelper;

public class DbUtils {

    /**
     * 根据单据id获取对应编号
     *
     */
    public static Map<Object, Integer> getId2NumberMap(String formId, String orderBY) {
        // All keys are fetched in orderBY order and then indexed. For keys [a, b, c] the map is
        // {a=1, b=2, c=3}.
        List<Object> allIdList = QueryServiceHelper.queryPrimaryKeys(formId, null, orderBY, -1);
        return IntStream.range(0, allIdList.size()).boxed().collect(
            Collectors.toMap(allIdList::get, e -> e + 1));
    }
}
