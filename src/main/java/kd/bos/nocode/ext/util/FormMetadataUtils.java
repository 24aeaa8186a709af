/*
 * Wraps platform metadata services for no-code forms. These cover existence checks through the
 * entity metadata cache, reading ordered business buttons, and listing tables with their field
 * keys from a raw design map. They also cover deleting a form along with its app menus and unit
 * relation rows, and renaming a form together with its root entity. existByFormNumber is the
 * shared guard for the existence helpers and the button reader.
 */
package kd.bos.nocode.ext.util;

import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetaCategory;
import java.util.stream.Collectors;
import java.util.List;
import java.util.Comparator;
import java.util.ArrayList;
import kd.bos.entity.EntityMetadataCache;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 表单元数据工具
 */
public final class FormMetadataUtils {

    private FormMetadataUtils() {
    }

    /**
     * 表单（实体）是否存在
     */
    public static boolean existByFormNumber(String formNumber) {
        // Null or empty input returns false without touching the cache.
        if (formNumber == null || formNumber.isEmpty()) {
            return false;
        }
        try {
            return EntityMetadataCache.getDataEntityType(formNumber) != null;
        } catch (RuntimeException e) {
            // Any runtime failure of the lookup counts as the form not existing.
            return false;
        }
    }

    /**
     * 表单（按表单 id）是否存在
     */
    public static boolean existByFormId(String formId) {
        return existByFormNumber(formId);
    }

    /**
     * 引用单据字段所引用的表单是否已删除
     */
    public static boolean isRefBillDeleted(INoCodeRefBillProp prop) {
        // A null entity number also marks the form as deleted, because it fails the existence
        // check.
        return !existByFormNumber(prop.getBillEntityNumber());
    }

    /**
     * 表单设计中的业务按钮，按顺序
     */
    public static List<NoCodeBizButtonAp> getBizButtonsRuntimeMeta(String formId) {
        if (!existByFormNumber(formId)) {
            return new ArrayList<>(0);
        }
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
        if (formMetadata == null) {
            return new ArrayList<>(0);
        }
        // Keeps only business buttons and sorts them by control index; the stream sort is stable,
        // so buttons with equal indexes keep their metadata order.
        return formMetadata.getItems().stream().filter(i -> i instanceof NoCodeBizButtonAp)
                .sorted(Comparator.comparingInt(ControlAp::getIndex))
                .map(i -> (NoCodeBizButtonAp) i).collect(Collectors.toList());
    }

    /**
     * 设计内容中的表格（单据头、分录、关联表格）：标识、名称、类型及其字段标识
     */
    public static List<Map<String, Object>> getTableMetas(Map<String, Object> content) {
        // The content must hold an entitymeta map with an Items list; otherwise the casts or
        // lookups throw.
        List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) content.get("entitymeta")).get("Items");
        List<Map<String, Object>> tables = new ArrayList<>();
        for (Map<String, Object> item : items) {
            String type = String.valueOf(item.get("_Type_"));
            // Keeps items whose type ends in Entity or equals NoCodeRefBillTable; a missing type
            // becomes "null" and is skipped.
            if (!type.endsWith("Entity") && !"NoCodeRefBillTable".equals(type)) {
                continue;
            }
            Map<String, Object> table = new HashMap<>();
            table.put("key", item.get("Key"));
            table.put("name", item.get("Name"));
            table.put("type", type);
            // The field keys are the Key values of items whose ParentId equals this table's Id;
            // for example, Id t1 collects every item with ParentId t1. A table without an Id gets
            // an empty list.
            table.put("fields", items.stream().filter(i -> item.get("Id") != null && item.get("Id").equals(i.get("ParentId")))
                    .map(i -> i.get("Key")).collect(Collectors.toList()));
            tables.add(table);
        }
        return tables;
    }

    /**
     * 删除表单：元数据、所在应用中指向它的菜单、与应用的关系；失败时返回原因，成功为 null
     */
    public static String deletePage(String formId, String appNumber) {
        String appId = MetadataDao.getAppIdByFormId(formId);
        Map<String, Object> result = MetadataDao.delFormMetadata(formId);
        // Only a Boolean true counts as success. On failure nothing else is removed, and the
        // message text is returned, which may be "null".
        if (!Boolean.TRUE.equals(result.get("success"))) {
            return String.valueOf(result.get("message"));
        }
        AppMetadata app = appId == null ? null : AppMetaServiceHelper.loadAppMetadataById(appId);
        // The app is saved only when at least one menu for this form was removed.
        if (app != null && app.getAppMenus().removeIf(m -> formId.equals(m.getFormId()))) {
            AppMetaServiceHelper.save(app);
        }
        // Deletes the unit relation rows for the form even when no app was found.
        DeleteServiceHelper.delete("bos_devportal_unitrelform", new QFilter("form", "=", formId).toArray());
        return null;
    }

    /**
     * 修改表单名称（菜单改名时）
     */
    public static void setFormName(String formId, LocaleString name, String menuType) {
        FormMetadata form = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
        if (form == null) {
            return;
        }
        EntityMetadata entity = (EntityMetadata) MetadataDao.readMeta(form.getEntityId(), MetaCategory.Entity);
        form.setName(name);
        if (entity != null && entity.getRootEntity() != null) {
            entity.getRootEntity().setName(name);
        }
        // Saves form and entity in one call when the entity exists, otherwise only the form; when
        // the form is missing, the method returns earlier and nothing is saved.
        MetadataDao.save(entity == null ? new kd.bos.metadata.AbstractMetadata[]{form} : new kd.bos.metadata.AbstractMetadata[]{form, entity});
    }
}
