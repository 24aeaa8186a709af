package kd.bos.nocode.restapi.service.cardschema;

import java.util.Set;

import kd.bos.nocode.restapi.service.cardschema.impl.CardSchemaAuthUserRepositoryImpl;

public interface CardSchemaAuthUserRepository {

    static CardSchemaAuthUserRepository create() {
        return new CardSchemaAuthUserRepositoryImpl();
    }

    /**
     * 保存卡片授权用户
     * @param schemaId 卡片id
     * @param userIds 授权用户集合
     */
    void save(Long schemaId, Set<Long> userIds);

    /**
     * 根据用户id获取卡片方案ID
     * @param userId 用户id
     * @return 卡片方案id集合
     */
    Set<Long> getSchemaIds(long userId);


    /**
     * 根据卡片方案id获取授权用户id
     * @param schemaId 卡片方案id
     * @return 授权用户id集合
     */
    Set<Long> getUserIds(long schemaId);

    /**
     * 删除卡片方案的所有授权用户
     * @param schemaId 卡片方案ID
     */
    void deleteBySchemaId(long schemaId);
}
