// Stand-in for the platform's permission service: administrators hold every permission on every organisation, other
// users on the request's organisation.
package kd.bos.permission.api;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionServiceImpl implements PermissionService {

    @Override
    public HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
        boolean admin = PermissionServiceHelper.isAdminUser(userId);
        return new HasPermDimObjResult(admin, admin ? Collections.emptyList() : Collections.singletonList(RequestContext.get().getOrgId()));
    }
}
