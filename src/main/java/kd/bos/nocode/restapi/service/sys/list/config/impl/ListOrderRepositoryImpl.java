/*
 * Stores and reads one user's saved list sort order for a form, as JSON text in
 * bos_nocode_list_order. Records are found by the app, form and user filters that ListConfigUtils
 * builds. save updates the matching record if one exists and creates it otherwise. getOrderInfo
 * turns the stored JSON back into a list of maps.
 */
package kd.bos.nocode.restapi.service.sys.list.config.impl;

import com.cronutils.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.nocode.restapi.service.sys.list.config.ListOrderRepository;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ListOrderRepositoryImpl implements ListOrderRepository {

    public static final String ORDER_INFO = "orderInfo";
    public static final String APP_ID = "appId";
    public static final String FORM_ID = "formId";
    public static final String USER_ID = "userId";

    @Override
    public void save(String appId, String formId, long userId, String orderByInfo) {
        // Looking the record up first makes save an upsert. Repeated saves for the same app, form
        // and user rewrite orderInfo instead of adding rows.
        DynamicObject orderByObj = getOrderInfoObj(appId, formId, userId);
        if (Objects.isNull(orderByObj)) {
            // The key fields are set only on a new record, since a loaded one already matches them
            // through the lookup filters.
            orderByObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_list_order");
            orderByObj.set(APP_ID, appId);
            orderByObj.set(FORM_ID, formId);
            orderByObj.set(USER_ID, userId);
        }
        orderByObj.set(ORDER_INFO, orderByInfo);
        SaveServiceHelper.save(new DynamicObject[]{orderByObj});
    }

    @Override
    public List<Map<String, Object>> getOrderInfo(String appId, String formId, long userId) {
        DynamicObject orderInfoObj = getOrderInfoObj(appId, formId, userId);
        // A missing record and empty stored text both give a new empty mutable list, never null.
        // Callers can therefore iterate the result without checks.
        if (Objects.isNull(orderInfoObj)) {
            return new ArrayList<>(0);
        }
        String orderInfo = orderInfoObj.getString(ORDER_INFO);
        if (StringUtils.isEmpty(orderInfo)) {
            return new ArrayList<>(0);
        }
        // The stored text is read as a JSON array, with each element becoming one map, for example
        // one sort entry.
        return SerializationUtils.fromJsonStringToList(orderInfo, Map.class);
    }

    /**
     * Loads only the orderInfo field, which is all that save and getOrderInfo touch, and returns
     * null when no record matches.
     */
    private DynamicObject getOrderInfoObj(String appId, String formId, long userId) {
        QFilter[] filters = ListConfigUtils.getQFilters(appId, formId, userId);
        return BusinessDataServiceHelper.loadSingle("bos_nocode_list_order", ORDER_INFO, filters);
    }


}
