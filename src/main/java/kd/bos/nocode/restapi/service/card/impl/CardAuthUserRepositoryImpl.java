/*
 * Persists card-to-user grants in the bos_nocode_card_userauth entity, one record per card and
 * user pair with fields cardId and userId. Its shape matches the org repository. save only
 * inserts, so CardAuthServiceImpl.assignUsers calls deleteByCardId first to replace a card's
 * users. getCardIds reads grants by user, and getUserIds reads them by card. Both return sets,
 * which removes duplicate rows.
 */
package kd.bos.nocode.restapi.service.card.impl;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.card.CardAuthUserRepository;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CardAuthUserRepositoryImpl implements CardAuthUserRepository {

    private static final String CARD_AUTH_USER_ENTITY_NAME = "bos_nocode_card_userauth";
    private static final String CARD_ID = "cardId";
    private static final String USER_ID = "userId";
    @Override
    public void save(Long cardId, Set<Long> userIds) {
        // Each user id becomes a new entity object, and all of them are saved in one call. An
        // empty set saves an empty array.
        DynamicObject[] dynamicObjects = userIds.stream().map(userId -> castToDynamicObject(cardId, userId)).toArray(DynamicObject[]::new);
        SaveServiceHelper.save(dynamicObjects);
    }

    private DynamicObject castToDynamicObject(Long cardId, Long userId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(CARD_AUTH_USER_ENTITY_NAME);
        dynamicObject.set(CARD_ID, cardId);
        dynamicObject.set(USER_ID, userId);
        return dynamicObject;
    }

    @Override
    public Set<Long> getCardIds(long userId) {
        QFilter filter = new QFilter(USER_ID, "=", userId);
        // Loads only the cardId column of this user's grants; the current user's visible cards
        // start from this set.
        DynamicObject[] cardObjs = BusinessDataServiceHelper.load(CARD_AUTH_USER_ENTITY_NAME, CARD_ID, filter.toArray());
        return Arrays.stream(cardObjs).map(e -> e.getLong(CARD_ID)).collect(Collectors.toSet());
    }

    @Override
    public void deleteByCardId(long cardId) {
        QFilter filter = new QFilter(CARD_ID, "=", cardId);
        // Deletes all user grants of the card, which clears the card's previous assignments before
        // new ones are saved.
        DeleteServiceHelper.delete(CARD_AUTH_USER_ENTITY_NAME, filter.toArray());
    }

    @Override
    public Set<Long> getUserIds(long cardId) {
        QFilter filter = new QFilter(CARD_ID, "=", cardId);
        // Reads the users granted this card. getAssignUsers then expands each id into a display
        // map.
        DynamicObject[] cardObjs = BusinessDataServiceHelper.load(CARD_AUTH_USER_ENTITY_NAME, USER_ID, filter.toArray());
        return Arrays.stream(cardObjs).map(e -> e.getLong(USER_ID)).collect(Collectors.toSet());
    }
}
