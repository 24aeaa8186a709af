// Stand-in for the platform's kd.bos.permission.api.PermissionService: the permission service (got from kd.bos.service.ServiceFactory).
package kd.bos.permission.api;

public interface PermissionService {

    HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId);
}
