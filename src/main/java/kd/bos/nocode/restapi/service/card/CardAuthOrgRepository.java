package kd.bos.nocode.restapi.service.card;

import java.util.Set;

import kd.bos.nocode.restapi.service.card.impl.CardAuthOrgRepositoryImpl;

/**
 * 数据看板权限数据库操作接口类
 */
public interface CardAuthOrgRepository {

    static CardAuthOrgRepository create() {
        return new CardAuthOrgRepositoryImpl();
    }

    /**
     * 保存看板组织权限信息
     * @param cardId 看板ID
     * @param orgIds 组织ID集合
     */
    void save(Long cardId, Set<Long> orgIds);

    /**
     * 获取组织拥有权限的所有看板ID
     * @param orgId 组织ID
     * @return 看板ID集合
     */
    Set<Long> getCardIds(long orgId);

    /**
     * 获取看板的所有组织Id
     * @param cardId 看板ID
     * @return 组织ID集合
     */
    Set<Long> getOrgIds(long cardId);

    /**
     * 根据cardId删除所有数据
     * @param cardId 看板ID
     */
    void deleteByCardId(long cardId);
}
