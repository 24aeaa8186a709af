/*
 * Picks the field updater for a property: a per-property updater if the map holds one, otherwise
 * one shared common updater.
 */
package kd.bos.nocode.restapi.service.batch.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.nocode.restapi.service.batch.FieldUpdater;

/**
 * 字段更新器工厂
 */
public class FieldUpdaterFactory {

    /**
     * Keyed by the property object itself, so lookup depends on the property's equals and
     * hashCode.
     */
    private static final Map<IDataEntityProperty, FieldUpdater> SINGLE_INSTANCE_MAP = new HashMap<>();
    private static final FieldUpdater COMMON_FIELD_UPDATER = new CommonFieldUpdater();

    public static FieldUpdater getFieldUpdater(IDataEntityProperty property) {
        FieldUpdater fieldUpdater = SINGLE_INSTANCE_MAP.get(property);
        if (Objects.nonNull(fieldUpdater)) {
            return fieldUpdater;
        }
        return COMMON_FIELD_UPDATER;
    }

}
