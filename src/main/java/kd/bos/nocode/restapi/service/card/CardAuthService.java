package kd.bos.nocode.restapi.service.card;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.card.impl.CardAuthServiceImpl;

/**
 * 数据看板权限接口类
 */
public interface CardAuthService {

    static CardAuthService create() {
        return new CardAuthServiceImpl();
    }

    /**
     * 分配数据看板权限给用户，先清空看板下的用户权限，然后分配新的权限
     * @param cardId 看板ID
     * @param userIds 用户ID集合
     */
    void assignUsers(long cardId, Set<Long> userIds);

    /**
     * 分配数据看板权限给组织，先清空看板下的组织权限，然后分配新的权限
     * @param cardId 看板ID
     * @param orgIds 组织ID集合
     */
    void assignOrgs(long cardId, Set<Long> orgIds);

    /**
     * 根据当前登录用户，返回有权限的看板ID
     * @return 看板ID集合
     */
    Set<Long> getCurrentUserPermittedCardIds();

    /**
     * 获取当前用户有权限的统计看板信息
     * @return 看板集合
     */
    DynamicObject[] getPermittedStatCards();

    /**
     * 返回分配看板查看权限的用户信息，包含id、name和number属性
     * @param cardId 看板ID
     * @return userinfo列表
     */
    List<Map<String, Object>> getAssignUsers(long cardId);

    /**
     * 返回分配看板查看权限的组织信息，包含id、name和number属性
     * @param cardId 看板ID
     * @return orginfo列表
     */
    List<Map<String, Object>> getAssignOrgs(long cardId);
}
