package kd.bos.nocode.restapi.service.cardschema;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.cardschema.impl.CardSchemaAuthServiceImpl;

public interface CardSchemaAuthService {

    static CardSchemaAuthService create() {
        return new CardSchemaAuthServiceImpl();
    }

    /**
     * 卡片授权用户
     *
     * @param schemaId 卡片方案id
     * @param userIds  用户id
     */
    void assignUsers(long schemaId, Set<Long> userIds);

    /**
     * 卡片授权组织
     *
     * @param schemaId 卡片方案id
     * @param orgIds   组织id
     */
    void assignOrgs(long schemaId, Set<Long> orgIds);

    /**
     * 获取当前用户权限下所有的卡片id
     *
     * @return 卡片id集合
     */
    Set<Long> getCurrentUserPermittedSchemaIds();

    /**
     * 获取当前用户有权限的所有的统计卡片
     *
     * @return 卡片集合
     */
    DynamicObject[] getPermittedStatCards();

    /**
     * 获取授权用户
     *
     * @param schemaId 卡片方案id
     * @return 用户信息集合
     */
    List<Map<String, Object>> getAssignUsers(long schemaId);

    /**
     * 获取授权组织
     *
     * @param schemaId 卡片方案id
     * @return 组织信息集合
     */
    List<Map<String, Object>> getAssignOrgs(long schemaId);
}
