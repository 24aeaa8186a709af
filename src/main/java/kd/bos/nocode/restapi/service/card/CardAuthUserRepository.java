package kd.bos.nocode.restapi.service.card;

import java.util.Set;

import kd.bos.nocode.restapi.service.card.impl.CardAuthUserRepositoryImpl;

/**
 * 数据看板权限数据库操作接口类
 */
public interface CardAuthUserRepository {

    static CardAuthUserRepository create() {
        return new CardAuthUserRepositoryImpl();
    }

    /**
     * 保存看板用户权限信息
     * @param cardId 看板ID
     * @param userIds 用户ID集合
     */
    void save(Long cardId, Set<Long> userIds);

    /**
     * 根据用户id获取具有权限的看板id
     * @param userId 用户ID
     * @return 看板id集合
     */
    Set<Long> getCardIds(long userId);

    /**
     * 根据看板 id返回具有查看该看板权限的用户id
     * @param cardId 看板ID
     * @return 用户id集合
     */
    Set<Long> getUserIds(long cardId);

    /**
     * 根据cardId删除所有数据
     * @param cardId 看板ID
     */
    void deleteByCardId(long cardId);
}
