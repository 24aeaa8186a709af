/*
 * Declares the list-schema operations, keyed either by a user id and form id or by a schema id:
 * listing, lookup, add, update, copy, activate, delete and building filters. create() returns a
 * new ListSchemaServiceImpl on every call, and nothing is cached.
 */
package kd.bos.nocode.restapi.service.sys.service;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.sys.service.impl.ListSchemaServiceImpl;
import kd.bos.orm.query.QFilter;

import org.jetbrains.annotations.NotNull;

public interface ListSchemaService {

    /**
     * Callers get an instance through this factory rather than naming the implementation class.
     */
    static ListSchemaService create() {
        return new ListSchemaServiceImpl();
    }

    List<Map<String, Object>> get(long userId, String formId);

    Optional<DynamicObject> getSchemaDetails(long schemaId);

    // 获取生效的 ListSchema
    @NotNull
    Map<String, Object> getActiveSchema(long userId, String formId);

    long getActiveSchemaId(long userId, String formId);

    boolean exist(long userId, String formId);

    int count(long userId, String formId);

    DynamicObject add(Map<String, Object> params);

    DynamicObject update(Map<String, Object> params);

    DynamicObject copy(Map<String, Object> params);

    void activate(long userId, String formId, long schemaId);

    void delete(long schemaId);

    List<Map<String, Object>> getFilterRows(long schemaId);

    QFilter[] getSchemaFilters(long schemaId);

    boolean isDefaultSchema(DynamicObject schema);
}
