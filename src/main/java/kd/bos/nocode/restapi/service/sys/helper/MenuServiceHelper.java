/*
 * Looks up an app's menu entries in the app metadata cache and picks the one whose form id
 * matches. getMenuInfo returns that entry itself. getMenuImage parses the entry's JSON params and
 * returns only its "image" value.
 */
package kd.bos.nocode.restapi.service.sys.helper;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;

public class MenuServiceHelper {

    private final static Log log = LogFactory.getLog(MenuServiceHelper.class);

    /**
     * Scans the cached menus in order and returns the first entry whose form id equals formId; if
     * nothing matches, the Optional is empty.
     */
    public static Optional<AppMenuInfo> getMenuInfo(String appId, String formId) {
        List<AppMenuInfo> appMenus = AppMetadataCache.getAppMenusInfoByAppId(appId);
        for (AppMenuInfo appMenu : appMenus) {
            if (Objects.equals(appMenu.getFormId(), formId)) {
                return Optional.of(appMenu);
            }
        }
        return Optional.empty();
    }

    public static Optional<String> getMenuImage(String appId, String formId) {
        try {
            Instant startTime = Instant.now();
            List<AppMenuInfo> appMenus = AppMetadataCache.getAppMenusInfoByAppNum(appId);
            Instant endTime = Instant.now();
            // The cache lookup is timed and logged at debug level only, so the cost shows up only
            // when debug logging is on.
            log.debug("AppMetadataCache.getAppMenusInfoByAppNum cost: {} ms", Duration.between(startTime, endTime).toMillis());
            for (AppMenuInfo appMenu : appMenus) {
                if (Objects.equals(appMenu.getFormId(), formId)) {
                    String params = appMenu.getParams();
                    // 转为map,获取image
                    Map<String, Object> paramMap = (Map) SerializationUtils.fromJsonString(params, Map.class);
                    Object image = paramMap.get("image");
                    // A matching menu without an image gives an empty string rather than an empty
                    // Optional, so callers can tell "menu found, no image" apart from "no such
                    // menu".
                    if (Objects.isNull(image)) {
                        return Optional.of("");
                    } else {
                        return Optional.of((String) image);
                    }
                }
            }
            return Optional.empty();
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            return Optional.empty();
        }
    }
}
