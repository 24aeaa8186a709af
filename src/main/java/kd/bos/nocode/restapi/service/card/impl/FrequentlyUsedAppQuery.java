/*
 * Builds the frequently-used-apps card: asks the app service for the user's usual apps, limited to
 * the configured "size", and returns them under "appInfos".
 */
package kd.bos.nocode.restapi.service.card.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.nocode.restapi.service.card.CardDataQuery;
import kd.bos.nocode.restapi.service.sys.helper.AppServiceHelper;

public class FrequentlyUsedAppQuery implements CardDataQuery {

    private static final int DEFAULT_SIZE = 10;

    @Override
    public Map<String, Object> execute(Map<String, Object> configInfo) {
        // A missing size falls back to 10. A size stored as another number type, such as Long,
        // fails this cast.
        Integer size = (Integer) configInfo.get("size");
        if (Objects.isNull(size)) {
            size = DEFAULT_SIZE;
        }
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("appInfos", AppServiceHelper.getUsualAppList(size));
        return resultMap;
    }
}
