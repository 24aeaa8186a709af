/*
 * Declares the card schema operations: listing a user's schemas, existence and edit checks,
 * setting and reading a user's active schema, and add, update, copy and delete driven by parameter
 * maps.
 */
package kd.bos.nocode.restapi.service.cardschema;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.cardschema.impl.CardSchemaServiceImpl;

public interface CardSchemaService {

    /**
     * Each call returns a new CardSchemaServiceImpl instance.
     */
    static CardSchemaService create() {
        return new CardSchemaServiceImpl();
    }

    List<Map<String, Object>> getCardSchemas(long userId);

    boolean existCardSchema(long id);

    boolean existCardSchema(long id, long userId);

    boolean canEdit(long id, long userId);

    void activate(long schemId, long userId);

    long getActiveSchemaId(long userId);

    DynamicObject addCardSchema(Map<String, Object> params);

    DynamicObject updateCardSchema(Map<String, Object> params);

    DynamicObject copyCardSchema(Map<String, Object> params);

    void deleteCardSchema(long schemaId);
}
