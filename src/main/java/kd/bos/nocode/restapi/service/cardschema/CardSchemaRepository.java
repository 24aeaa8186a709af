package kd.bos.nocode.restapi.service.cardschema;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.cardschema.impl.CardSchemaRepositoryImpl;

public interface CardSchemaRepository {

    static CardSchemaRepository create() {
        return new CardSchemaRepositoryImpl();
    }

    /**
     * 批量加载卡片
     *
     * @param ids 卡片id
     * @return 卡片信息
     */
    DynamicObject[] getCardSchemas(Set<Long> ids);

    /**
     * 批量加载用户卡片
     *
     * @param userId 用户id
     * @return 卡片信息
     */
    DynamicObject[] getUserCardSchemas(long userId);

    /**
     * 加载卡片
     *
     * @param schemaId 卡片id
     * @return 卡片信息
     */
    DynamicObject get(long schemaId);

    /**
     * 添加卡片
     *
     * @param userId 当前用户id
     * @param name   卡片名称
     * @return 卡片信息
     */
    DynamicObject add(long userId, String name);

    /**
     * 添加用户卡片上下文中间表
     *
     * @param userId   当前用户id
     * @param schemaId 卡片id
     * @param isActive 是否激活卡片
     */
    void addUserCardSchema(long userId, long schemaId, boolean isActive);

    /**
     * 更新卡片
     *
     * @param id   卡片id
     * @param name 卡片名称
     * @return 卡片信息
     */
    DynamicObject update(long id, String name);

    /**
     * 删除卡片
     *
     * @param id 卡片id
     */
    void delete(long id);

    /**
     * 删除所有引用指定卡片的用户
     *
     * @param schemaId 卡片id
     */
    void deleteUserCardSchema(long schemaId);
}
