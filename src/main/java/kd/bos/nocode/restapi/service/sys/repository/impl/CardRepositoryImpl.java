/*
 * Reads and changes records of bos_nocode_card and of bos_nocode_cardcontainer, which pairs a
 * cardId with a schemaId. The card methods work on the card entity itself: soft delete, lookups by
 * creator or config text, and hard delete by filter. The container methods map cards to their
 * schemas and remove links by schema.
 */
package kd.bos.nocode.restapi.service.sys.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.sys.repository.CardRepository;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CardRepositoryImpl implements CardRepository {

    public static final String SCHEMA_ID = "schemaId";
    public static final String CARD_ID = "cardId";

    @Override
    public void logicDelete(String cardId) {
        // Loads the card by primary key. A missing card is reported as a RestApiException naming
        // the id.
        DynamicObject updateObj = BusinessDataServiceHelper.loadSingle(cardId, "bos_nocode_card");
        if (Objects.isNull(updateObj)) {
            throw new RestApiException(String.format("cardId=%s，数据不存在", cardId));
        }
        // Marks the card as deleted and updates it instead of removing it, so the row stays in
        // storage.
        updateObj.set("deleted", Boolean.TRUE);
        SaveServiceHelper.update(updateObj);
    }

    @Override
    public Set<Long> getCardIdsByUserId(Long userId) {
        QFilter filter = new QFilter("creater", "=", userId);
        // Only the id field is loaded, and collecting into a set drops duplicates. A user with no
        // cards gives an empty set.
        DynamicObject[] cardObjs = BusinessDataServiceHelper.load("bos_nocode_card", "id", filter.toArray());
        return Arrays.stream(cardObjs).map(e -> e.getLong("id")).collect(Collectors.toSet());
    }

    @Override
    public DynamicObject[] getCards(QFilter filter) {
        // Only title and config are loaded, so other fields of the returned cards are not
        // populated.
        return BusinessDataServiceHelper.load("bos_nocode_card", "title,config", filter.toArray());
    }

    @Override
    public void deleteCards(QFilter filter) {
        DeleteServiceHelper.delete("bos_nocode_card", filter.toArray());
    }

    @Override
    public long getCardIdByQingCardId(String cardId) {
        // Finds the card through a like filter on its config text, which holds the given id, and
        // returns that card's primary key.
        QFilter configFilter = QFilter.like("config", cardId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_nocode_card", configFilter.toArray());
        return (long) dynamicObject.getPkValue();
    }

    @Override
    public Map<String, List<Long>> getCardId2SchemaIds(List<Long> cardIds) {
        Map<String, List<Long>> cardId2SchemaIds = new HashMap<>(cardIds.size());
        QFilter cardFilter = new QFilter(CARD_ID, "in", cardIds);
        // Groups container rows by card. For example, rows (1,10), (1,11) and (2,12) give
        // {"1":[10,11],"2":[12]}. Cards with no rows are left out of the map.
        DynamicObject[] schemaObjs = BusinessDataServiceHelper.load("bos_nocode_cardcontainer", CARD_ID + "," + SCHEMA_ID, cardFilter.toArray());
        Arrays.stream(schemaObjs).forEach(e -> {
            Long cardId = (Long) e.get(CARD_ID);
            Long schemaId = (Long) e.get(SCHEMA_ID);
            // getOrDefault followed by put either extends the existing list or stores a fresh one.
            // The first row for a card creates its entry.
            List<Long> schemaIds = cardId2SchemaIds.getOrDefault(cardId + "", new ArrayList<>(10));
            schemaIds.add(schemaId);
            cardId2SchemaIds.put(cardId + "", schemaIds);
        });
        return cardId2SchemaIds;
    }

    @Override
    public List<Long> getSchemaIds(Long cardId) {
        QFilter cardFilter = new QFilter(CARD_ID, "=", cardId);
        DynamicObject[] schemaObjs = BusinessDataServiceHelper.load("bos_nocode_cardcontainer", SCHEMA_ID, cardFilter.toArray());
        // Returns every schema id linked to the card, with one element per container row. The list
        // is empty when none exist.
        return Arrays.stream(schemaObjs).map(e-> (Long)e.get(SCHEMA_ID)).collect(Collectors.toList());
    }

    @Override
    public void deleteBySchemaId(long schemaId) {
        // Deletes all container rows for the schema, whichever cards they belong to.
        QFilter schemaFilter = new QFilter(SCHEMA_ID, "=", schemaId);
        QFilter[] filters = new QFilter[]{schemaFilter};
        DeleteServiceHelper.delete("bos_nocode_cardcontainer", filters);
    }

}
