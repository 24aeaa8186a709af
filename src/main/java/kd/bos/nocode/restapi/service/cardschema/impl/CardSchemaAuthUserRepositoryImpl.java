/*
 * Records which users are granted each card schema as rows of bos_nc_cardsch_userauth, one per
 * schema and user pair, and looks them up by user or by schema. save only inserts rows, so
 * replacing a schema's users needs deleteBySchemaId first, which
 * CardSchemaAuthServiceImpl.assignUsers does before it saves.
 */
package kd.bos.nocode.restapi.service.cardschema.impl;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.cardschema.CardSchemaAuthUserRepository;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CardSchemaAuthUserRepositoryImpl implements CardSchemaAuthUserRepository {

    private static final String CARD_SCHEMA_AUTH_USER_ENTITY_NAME = "bos_nc_cardsch_userauth";

    private static final String SCHEMA_ID = "schemaId";
    private static final String USER_ID = "userId";

    @Override
    public void save(Long schemaId, Set<Long> userIds) {

        // Turns each user id into a new grant row and saves the whole array in one call; an empty
        // set gives an empty array.
        DynamicObject[] dynamicObjects = userIds.stream()
                .map(userId -> castToDynamicObject(schemaId, userId))
                .toArray(DynamicObject[]::new);
        SaveServiceHelper.save(dynamicObjects);
    }

    private DynamicObject castToDynamicObject(Long schemaId, Long userId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(CARD_SCHEMA_AUTH_USER_ENTITY_NAME);
        dynamicObject.set(SCHEMA_ID, schemaId);
        dynamicObject.set(USER_ID, userId);
        return dynamicObject;
    }

    @Override
    public Set<Long> getSchemaIds(long userId) {
        QFilter filter = new QFilter(USER_ID, "=", userId);
        // Reads just the schemaId field of the user's grant rows; the set removes duplicates.
        DynamicObject[] cardObjs = BusinessDataServiceHelper.load(CARD_SCHEMA_AUTH_USER_ENTITY_NAME, SCHEMA_ID, filter.toArray());
        return Arrays.stream(cardObjs)
                .map(e -> e.getLong(SCHEMA_ID))
                .collect(Collectors.toSet());
    }

    @Override
    public Set<Long> getUserIds(long schemaId) {
        QFilter filter = new QFilter(SCHEMA_ID, "=", schemaId);
        // The reverse lookup: the distinct user ids granted to one schema, reading only the userId
        // field.
        DynamicObject[] cardObjs = BusinessDataServiceHelper.load(CARD_SCHEMA_AUTH_USER_ENTITY_NAME, USER_ID, filter.toArray());
        return Arrays.stream(cardObjs)
                .map(e -> e.getLong(USER_ID))
                .collect(Collectors.toSet());
    }

    @Override
    public void deleteBySchemaId(long schemaId) {
        // Deletes all user grants of the schema at once.
        QFilter filter = new QFilter(SCHEMA_ID, "=", schemaId);
        DeleteServiceHelper.delete(CARD_SCHEMA_AUTH_USER_ENTITY_NAME, filter.toArray());
    }
}
