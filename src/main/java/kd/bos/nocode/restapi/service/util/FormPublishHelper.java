/*
 * Applies or removes the no-code permission for a single form and app pair through
 * NoCodePermissionServiceHelper. Both methods send a one-entry map of the form id to a set holding
 * the app id. Any errors the service reports are turned into a RestApiException.
 */
package kd.bos.nocode.restapi.service.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.permission.nocode.model.PermResult;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

public class FormPublishHelper {

    private FormPublishHelper() {
    }

    public static void publish(String formId, String appId) {
        HashMap<String, List<String>> map = new HashMap<String, List<String>>();
        List<String> list = map.computeIfAbsent(formId, a -> new ArrayList<>());
        list.add(appId);
        // The permission service receives the Maps.of argument built on this line.
        PermResult permResult = NoCodePermissionServiceHelper.applyPerm(Maps.of(formId, Collections.singleton(appId)));
        // An empty error list counts as success. Otherwise the errors are joined with commas, so
        // ["x", "y"] becomes the message "x,y".
        if (!permResult.getErrors().isEmpty()) {
            throw new RestApiException(String.join(",", permResult.getErrors()));
        }
    }

    public static void revoke(String formId, String appId) {
        HashMap<String, List<String>> map = new HashMap<String, List<String>>();
        List<String> list = map.computeIfAbsent(formId, a -> new ArrayList<>());
        list.add(appId);
        // Follows the same flow as publish but calls deleteAppliedPerm, and it reports errors the
        // same way.
        PermResult permResult = NoCodePermissionServiceHelper.deleteAppliedPerm(Maps.of(formId, Collections.singleton(appId)));
        if (!permResult.getErrors().isEmpty()) {
            throw new RestApiException(String.join(",", permResult.getErrors()));
        }
    }
}
