package kd.bos.nocode.restapi.service.cardschema;

import java.util.Set;

import kd.bos.nocode.restapi.service.cardschema.impl.CardSchemaAuthOrgRepositoryImpl;

public interface CardSchemaAuthOrgRepository {

    static CardSchemaAuthOrgRepository create() {
        return new CardSchemaAuthOrgRepositoryImpl();
    }

    /**
     * 保存卡片授权组织
     * @param schemaId 卡片id
     * @param orgIds 授权组织集合
     */
    void save(Long schemaId, Set<Long> orgIds);

    /**
     * 根据组织id获取卡片方案ID
     * @param orgId 授权组织id
     * @return 卡片方案id集合
     */
    Set<Long> getSchemaIds(long orgId);

    /**
     * 根据卡片方案id获取授权组织id
     * @param schemaId 卡片方案id
     * @return 授权组织id集合
     */
    Set<Long> getOrgIds(long schemaId);

    /**
     * 删除卡片方案的所有授权组织
     * @param schemaId 卡片方案ID
     */
    void deleteBySchemaId(long schemaId);
}
