package kd.bos.nocode.restapi.service.sys.repository;

import kd.bos.dataentity.entity.DynamicObject;

public interface ListPageRepository {

    /**
     * 保存页面配置
     * @param appId 应用编码
     * @param formId 表单标识
     * @param userId 用户编号
     * @param pageSize 页大小
     */
    void save(String appId, String formId, long userId, int pageSize);

    /**
     * 获取页面配置
     * @param appId 应用编码
     * @param formId 表单标识
     * @param userId 用户编号
     * @return 动态对象
     */
    DynamicObject getPageObj(String appId, String formId, long userId);
}
