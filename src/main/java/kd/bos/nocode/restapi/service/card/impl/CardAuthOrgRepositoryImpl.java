/*
 * Persists card-to-organization grants in the bos_nocode_card_orgauth entity, one record per card
 * and org pair with fields cardId and orgId. save only inserts. Replacing a card's grants relies
 * on the caller running deleteByCardId first, as CardAuthServiceImpl.assignOrgs does. The two
 * lookups read the table in opposite directions, by org for card ids and by card for org ids, each
 * returning a set so repeated pairs collapse.
 */
package kd.bos.nocode.restapi.service.card.impl;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.card.CardAuthOrgRepository;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CardAuthOrgRepositoryImpl implements CardAuthOrgRepository {
    private static final String CARD_AUTH_ORG_ENTITY_NAME = "bos_nocode_card_orgauth";
    private static final String CARD_ID = "cardId";
    private static final String ORG_ID = "orgId";
    @Override
    public void save(Long cardId, Set<Long> orgIds) {
        // Builds one new entity object per org id and saves them in a single call. An empty set
        // yields an empty array.
        DynamicObject[] dynamicObjects = orgIds.stream().map(orgId -> castToDynamicObject(cardId, orgId)).toArray(DynamicObject[]::new);
        SaveServiceHelper.save(dynamicObjects);
    }

    private DynamicObject castToDynamicObject(Long cardId, Long orgId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(CARD_AUTH_ORG_ENTITY_NAME);
        dynamicObject.set(CARD_ID, cardId);
        dynamicObject.set(ORG_ID, orgId);
        return dynamicObject;
    }

    @Override
    public Set<Long> getCardIds(long orgId) {
        QFilter filter = new QFilter(ORG_ID, "=", orgId);
        // Loads only the cardId column for records of this org. No match gives an empty set.
        DynamicObject[] cardObjs = BusinessDataServiceHelper.load(CARD_AUTH_ORG_ENTITY_NAME, CARD_ID, filter.toArray());
        return Arrays.stream(cardObjs).map(e -> e.getLong(CARD_ID)).collect(Collectors.toSet());
    }

    @Override
    public Set<Long> getOrgIds(long cardId) {
        QFilter filter = new QFilter(CARD_ID, "=", cardId);
        DynamicObject[] cardObjs = BusinessDataServiceHelper.load(CARD_AUTH_ORG_ENTITY_NAME, ORG_ID, filter.toArray());
        return Arrays.stream(cardObjs).map(e -> e.getLong(ORG_ID)).collect(Collectors.toSet());
    }

    @Override
    public void deleteByCardId(long cardId) {
        QFilter filter = new QFilter(CARD_ID, "=", cardId);
        // Removes every grant row for the card. assignOrgs calls it before saving so a
        // reassignment replaces old rows instead of adding duplicates.
        DeleteServiceHelper.delete(CARD_AUTH_ORG_ENTITY_NAME, filter.toArray());
    }
}
