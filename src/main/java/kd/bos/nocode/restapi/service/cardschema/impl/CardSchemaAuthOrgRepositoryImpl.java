/*
 * Persists the links between card schemas and organizations as rows of bos_nc_cardschema_orgauth,
 * one row per schema and org pair, and reads them back in either direction. save only inserts
 * rows, so replacing a schema's org list means calling deleteBySchemaId first, which
 * CardSchemaAuthServiceImpl.assignOrgs does.
 */
package kd.bos.nocode.restapi.service.cardschema.impl;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.cardschema.CardSchemaAuthOrgRepository;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CardSchemaAuthOrgRepositoryImpl implements CardSchemaAuthOrgRepository {

    private static final String CARD_SCHEMA_AUTH_ORG_ENTITY_NAME = "bos_nc_cardschema_orgauth";

    private static final String SCHEMA_ID = "schemaId";
    private static final String ORG_ID = "orgId";

    @Override
    public void save(Long schemaId, Set<Long> orgIds) {

        // Builds one new grant row per org id and saves them all in a single call; an empty set
        // gives an empty array.
        DynamicObject[] dynamicObjects = orgIds.stream()
                .map(orgId -> castToDynamicObject(schemaId, orgId))
                .toArray(DynamicObject[]::new);
        SaveServiceHelper.save(dynamicObjects);
    }

    private DynamicObject castToDynamicObject(Long schemaId, Long orgId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(CARD_SCHEMA_AUTH_ORG_ENTITY_NAME);
        dynamicObject.set(SCHEMA_ID, schemaId);
        dynamicObject.set(ORG_ID, orgId);
        return dynamicObject;
    }

    @Override
    public Set<Long> getSchemaIds(long orgId) {
        QFilter filter = new QFilter(ORG_ID, "=", orgId);
        // Loads only the schemaId field of this org's grant rows; collecting into a set drops
        // repeated schema ids.
        DynamicObject[] cardObjs = BusinessDataServiceHelper.load(CARD_SCHEMA_AUTH_ORG_ENTITY_NAME, SCHEMA_ID, filter.toArray());
        return Arrays.stream(cardObjs)
                .map(e -> e.getLong(SCHEMA_ID))
                .collect(Collectors.toSet());
    }

    @Override
    public Set<Long> getOrgIds(long schemaId) {
        QFilter filter = new QFilter(SCHEMA_ID, "=", schemaId);
        // The reverse lookup: the distinct org ids granted to one schema, reading only the orgId
        // field.
        DynamicObject[] cardObjs = BusinessDataServiceHelper.load(CARD_SCHEMA_AUTH_ORG_ENTITY_NAME, ORG_ID, filter.toArray());
        return Arrays.stream(cardObjs)
                .map(e -> e.getLong(ORG_ID))
                .collect(Collectors.toSet());
    }

    @Override
    public void deleteBySchemaId(long schemaId) {
        // Removes every org grant of the schema in one delete.
        QFilter filter = new QFilter(SCHEMA_ID, "=", schemaId);
        DeleteServiceHelper.delete(CARD_SCHEMA_AUTH_ORG_ENTITY_NAME, filter.toArray());
    }
}
