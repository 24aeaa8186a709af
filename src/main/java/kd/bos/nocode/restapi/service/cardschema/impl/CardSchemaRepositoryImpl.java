/*
 * Reads and writes card schema records and the per-user links to them. Three entities are
 * involved: the schema itself with its name and creator, a user-schema row that holds userId,
 * schemaId and an active flag, and a card container row that is deleted along with the schema.
 * Each method builds a single QFilter on id or schemaId and calls the business data, save or
 * delete helpers directly.
 */
package kd.bos.nocode.restapi.service.cardschema.impl;

import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.cardschema.CardSchemaRepository;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CardSchemaRepositoryImpl implements CardSchemaRepository {

    public static final String ID = "id";

    private static final String CARD_SCHEMA = "bos_nocode_cardschema";
    private static final String USER_CARD_SCHEMA = "bos_nocode_wuserschema";
    private static final String CARD_CONTAINER = "bos_nocode_cardcontainer";

    public static final String USER_ID = "userId";
    public static final String NAME = "name";
    public static final String SCHEMA_ID = "schemaId";
    public static final String ACTIVE = "active";
    public static final String OWN = "own";
    public static final String CREATER = "creater";

    @Override
    public DynamicObject add(long userId, String name) {
        // A new schema gets only its name and creator id before saving; the same object that was
        // saved is returned to the caller.
        DynamicObject cardSchema = BusinessDataServiceHelper.newDynamicObject(CARD_SCHEMA);
        cardSchema.set(NAME, name);
        cardSchema.set(CREATER, userId);

        SaveServiceHelper.save(new DynamicObject[]{cardSchema});
        return cardSchema;
    }

    @Override
    public void addUserCardSchema(long userId, long schemaId, boolean isActive) {
        // Stores the link with its active flag as given; this method does not touch the user's
        // other links, so it can leave more than one link marked active unless the caller handles
        // that.
        DynamicObject userCardSchema = BusinessDataServiceHelper.newDynamicObject(USER_CARD_SCHEMA);
        userCardSchema.set(USER_ID, userId);
        userCardSchema.set(SCHEMA_ID, schemaId);
        userCardSchema.set(ACTIVE, isActive);

        SaveServiceHelper.save(new DynamicObject[]{userCardSchema});
    }

    @Override
    public DynamicObject update(long schemaId, String name) {
        QFilter schemaFilter = new QFilter(ID, "=", schemaId);
        QFilter[] filters = new QFilter[]{schemaFilter};
        // A missing schema raises RestApiException here, while get returns whatever loadSingle
        // gives without a check.
        DynamicObject updateObj = BusinessDataServiceHelper.loadSingle(CARD_SCHEMA, filters);
        if (Objects.isNull(updateObj)) {
            throw new RestApiException("您要操作的数据在系统中不存在，可能已经被删除或者无权访问");
        }
        updateObj.set(NAME, name);
        SaveServiceHelper.update(updateObj);
        return updateObj;
    }

    @Override
    public void delete(long schemaId) {
        QFilter schemaFilter = new QFilter(ID, "=", schemaId);
        QFilter[] filters = new QFilter[]{schemaFilter};
        // The same id filter is applied to the schema entity and to the card container entity, so
        // rows with this id are removed from both; user links are removed separately by
        // deleteUserCardSchema.
        DeleteServiceHelper.delete(CARD_SCHEMA, filters);
        DeleteServiceHelper.delete(CARD_CONTAINER, filters);
    }

    @Override
    public void deleteUserCardSchema(long schemaId) {
        QFilter schemaFilter = new QFilter(SCHEMA_ID, "=", schemaId);
        QFilter[] filters = new QFilter[]{schemaFilter};
        DeleteServiceHelper.delete(USER_CARD_SCHEMA, filters);
    }

    @Override
    public DynamicObject get(long schemaId) {
        QFilter schemaFilter = new QFilter(ID, "=", schemaId);
        QFilter[] filters = new QFilter[]{schemaFilter};
        return BusinessDataServiceHelper.loadSingle(CARD_SCHEMA, filters);
    }

    @Override
    public DynamicObject[] getCardSchemas(Set<Long> schemaIds) {
        QFilter schemaFilter = new QFilter(ID, "in", schemaIds);
        QFilter[] filters = new QFilter[]{schemaFilter};
        // Loads only name and creater for the given ids, sorted by createdate.
        return BusinessDataServiceHelper.load(CARD_SCHEMA, NAME + "," + CREATER, filters, "createdate");
    }

    @Override
    public DynamicObject[] getUserCardSchemas(long userId) {
        QFilter userFilter = new QFilter(USER_ID, "=", userId);
        QFilter[] filters = new QFilter[]{userFilter};
        // Returns all of the user's link rows with their userId, schemaId and active fields
        // loaded.
        return BusinessDataServiceHelper.load(USER_CARD_SCHEMA, USER_ID + ", " + SCHEMA_ID + ", " + ACTIVE, filters);
    }
}
