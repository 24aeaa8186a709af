package kd.bos.nocode.utils;

import kd.bos.context.RequestContext;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 无代码权限帮助类
 */
public class NoCodePermHelper {

    private NoCodePermHelper() {
    }

    /**
     * 当前用户是否平台管理员
     */
    public static boolean checkUserPlatManageInNoCode() {
        return PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
    }

    /**
     * 校验当前用户是平台管理员，否则抛出异常
     */
    public static void verifyPlatManage() {
        if (!checkUserPlatManageInNoCode()) {
            throw new RestApiException("无平台管理权限");
        }
    }
}
