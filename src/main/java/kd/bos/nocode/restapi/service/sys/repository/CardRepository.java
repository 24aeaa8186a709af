/*
 * Contract for card storage and for the links between cards and schemas.
 */
package kd.bos.nocode.restapi.service.sys.repository;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.sys.repository.impl.CardRepositoryImpl;
import kd.bos.orm.query.QFilter;

public interface CardRepository {

    /**
     * Gives callers an instance without naming the implementation class.
     */
    static CardRepository create() {
        return new CardRepositoryImpl();
    }

    void logicDelete(String cardId);

    Set<Long> getCardIdsByUserId(Long userId);

    DynamicObject[] getCards(QFilter filter);

    void deleteCards(QFilter filter);

    long getCardIdByQingCardId(String cardId);

    /**
     * Keys in the result are card ids written as strings.
     */
    Map<String, List<Long>> getCardId2SchemaIds(List<Long> cardIds);

    List<Long> getSchemaIds(Long cardId);

    void deleteBySchemaId(long schemaId);
}
