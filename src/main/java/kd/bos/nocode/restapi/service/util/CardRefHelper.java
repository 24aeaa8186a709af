/*
 * Saves and deletes rows of the bos_nocode_cardref entity for two kinds of card reference.
 * Start-page refs are keyed by schema id, and form refs by app id and form id. Each public method
 * fills the unused key columns with placeholders: "0" for app and form, 0 for schema. Because of
 * this, a delete with the same arguments matches every column the save wrote.
 */
package kd.bos.nocode.restapi.service.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.constant.CardRefTypeEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CardRefHelper {

    /**
     * These entity field names are shared by save and delete, so both address the same columns.
     */
    public static final String USER_ID = "userid";
    public static final String SCHEMA_ID = "schemaid";
    public static final String APP_ID = "appid";
    public static final String FORM_ID = "formid";
    public static final String CARD_ID = "cardid";
    public static final String TYPE = "type";

    public static void saveStartPageRef(long userId, long schemaId, long cardId) {
        saveRefInternal(userId, schemaId, "0", "0", cardId, CardRefTypeEnum.START_PAGE);
    }

    public static void saveFormRef(long userId, String appId, String formId, long cardId) {
        saveRefInternal(userId, 0, appId, formId, cardId, CardRefTypeEnum.FORM);
    }

    /**
     * Creates a new entity object, sets all six columns and saves it at once; no lookup for an
     * existing matching row is made here.
     */
    private static void saveRefInternal(long userId, long schemaId, String appId, String formId, long cardId, CardRefTypeEnum refTypeEnum) {
        DynamicObject refObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_cardref");
        refObj.set(USER_ID, userId);
        refObj.set(SCHEMA_ID, schemaId);
        refObj.set(APP_ID, appId);
        refObj.set(FORM_ID, formId);
        refObj.set(CARD_ID, cardId);
        refObj.set(TYPE, refTypeEnum.getFlag());
        SaveServiceHelper.save(refObj.getDataEntityType(), new Object[]{refObj});
    }

    public static void deleteStartPageRef(long userId, long schemaId, long cardId) {
        // The argument order differs from saveStartPageRef: cardId comes before the placeholders
        // and schemaId comes last, as deleteRefInternal's parameter list expects.
        deleteRefInternal(userId, cardId, "0", "0", schemaId, CardRefTypeEnum.START_PAGE);
    }

    public static void deleteFormRef(long userId, long cardId, String appId, String formId) {
        deleteRefInternal(userId, cardId, appId, formId, 0, CardRefTypeEnum.FORM);
    }

    private static void deleteRefInternal(long userId, long cardId, String appId, String formId, long schemaId, CardRefTypeEnum refTypeEnum) {
        QFilter userIdFilter = new QFilter(USER_ID, "=", userId);
        QFilter schemaIdFilter = new QFilter(SCHEMA_ID, "=", schemaId);
        QFilter appIdFilter = new QFilter(APP_ID, "=", appId);
        QFilter formIdFilter = new QFilter(FORM_ID, "=", formId);
        QFilter cardIdFilter = new QFilter(CARD_ID, "=", cardId);
        QFilter typeFilter = new QFilter(TYPE, "=", refTypeEnum.getFlag());
        // All six filters are passed together, so only rows that match every column are deleted.
        // For example, deleting a form ref matches schema id 0 along with the given user, card,
        // app, form and type.
        QFilter[] filters = new QFilter[]{userIdFilter, cardIdFilter, appIdFilter, formIdFilter, typeFilter, schemaIdFilter};
        DeleteServiceHelper.delete("bos_nocode_cardref", filters);
    }

}
