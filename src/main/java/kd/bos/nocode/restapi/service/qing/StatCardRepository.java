/*
 * Contract for storing statistic cards and their links to list schemas. It offers lookups by card
 * id, by app, form and user, and by schema, plus batch deletion and updates of display flags.
 */
package kd.bos.nocode.restapi.service.qing;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.qing.impl.StatCardRepositoryImpl;

public interface StatCardRepository {

    /**
     * Returns a new StatCardRepositoryImpl on each call.
     */
    static StatCardRepository create() {
        return new StatCardRepositoryImpl();
    }

    void saveOrUpdateCard(Map<String, Object> qingCardInfo);

    void update(long schemaId, List<Map<String, Object>> showCardInfos);

    DynamicObject saveStatCard(DynamicObject newCard);

    DynamicObject getStatCard(String appId, String formId, long userId);

    void deleteCards(List<String> cardIds);

    boolean exist(String currentCardId);

    DynamicObject getByCardId(String cardId);

    List<Long> getSchemaIdsByCardId(String cardId);

    List<Map<String, Object>> getStatCards(long schemaId);
}
