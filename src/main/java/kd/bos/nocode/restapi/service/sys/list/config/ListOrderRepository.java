package kd.bos.nocode.restapi.service.sys.list.config;

import java.util.List;
import java.util.Map;

public interface ListOrderRepository {

    /**
     * 保存排序配置
     * @param appId 应用编码
     * @param formId 表单标识
     * @param userId 用户编号
     * @param orderByInfo 排序信息
     */
    void save(String appId, String formId, long userId, String orderByInfo);

    /**
     * 获取排序配置
     * @param appId 应用编码
     * @param formId 表单标识
     * @param userId 用户编号
     * @return 排序信息
     */
    List<Map<String, Object>> getOrderInfo(String appId, String formId, long userId);
}
