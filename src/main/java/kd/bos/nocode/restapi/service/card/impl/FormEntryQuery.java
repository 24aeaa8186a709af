/*
 * Builds the form-entry card from the "formList" setting, a list of maps each carrying a "formId".
 * It loads those forms' metadata rows and converts them to maps limited to the selected fields. It
 * gives each row a menu image and returns the rows under "formInfos" in the configured order.
 * Ordering goes through sortByNumberList, which matches each row's "number" entry against the form
 * id list.
 */
package kd.bos.nocode.restapi.service.card.impl;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.card.CardDataQuery;
import kd.bos.nocode.restapi.service.sys.helper.MenuServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormEntryQuery implements CardDataQuery {

    @Override
    public Map<String, Object> execute(Map<String, Object> configInfo) {
        List<Map<String, String>> formList = (List<Map<String, String>>) configInfo.getOrDefault("formList", new ArrayList<>(0));
        // An entry without "formId" contributes null to the id list.
        List<String> formIdList = formList.stream().map(e -> e.get("formId")).collect(Collectors.toList());
        String selectFields = "id,number,name,istemplate,enabled,bizappid";
        // The same field names both select the load columns and tell the map conversion which
        // properties to emit, so both uses stay in step through one string.
        Set<String> selectSet = Splitter.on(",").splitToStream(selectFields).collect(Collectors.toSet());
        QFilter[] idsFilter = new QFilter[]{new QFilter("id", "in", formIdList)};
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_formmeta", selectFields, idsFilter);
        List<Map<String, Object>> rows = PropertyHandleUtil.toMapListRoot("bos_devportal_bizapp", "$", dynamicObjects, selectSet);
        rows.forEach(map -> {
            String formId = (String) map.get("id");
            String appId = (String) map.get("bizappid");
            // Image defaults to an empty string and is replaced only when the menu lookup for this
            // app and form finds one.
            map.put("image", "");
            MenuServiceHelper.getMenuImage(appId, formId).ifPresent(e -> map.put("image", e));
        });
        List<Map<String, Object>> sortedRows = sortByNumberList(rows, formIdList);
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("formInfos", sortedRows);
        return resultMap;
    }
}
