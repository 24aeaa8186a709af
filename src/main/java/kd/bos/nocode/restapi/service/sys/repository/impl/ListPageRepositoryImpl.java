/*
 * Stores and reads one user's list page size for a form in bos_nocode_pageinfo, keyed by app, form
 * and user through ListConfigUtils filters. save updates the matching record or creates it, so
 * repeated calls rewrite pageSize.
 */
package kd.bos.nocode.restapi.service.sys.repository.impl;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.sys.repository.ListPageRepository;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ListPageRepositoryImpl implements ListPageRepository {

    @Override
    public void save(String appId, String formId, long userId, int pageSize) {
        DynamicObject dynamicObject = getPageObj(appId, formId, userId);
        if (Objects.isNull(dynamicObject)) {
            // Key fields are filled only when creating the record, because a loaded one already
            // matches them.
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_nocode_pageinfo");
            dynamicObject.set("appId", appId);
            dynamicObject.set("formId", formId);
            dynamicObject.set("userId", userId);
        }
        dynamicObject.set("pageSize", pageSize);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    @Override
    public DynamicObject getPageObj(String appId, String formId, long userId) {
        QFilter[] filters = ListConfigUtils.getQFilters(appId, formId, userId);
        return BusinessDataServiceHelper.loadSingle("bos_nocode_pageinfo", "pageSize", filters);
    }


}
