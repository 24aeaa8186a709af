/*
 * Extends the platform designer data handling for no-code forms. It builds blank or copied form
 * models, resolves element types from no-code packages before platform ones, and edits stored
 * forms by adding, renaming, retyping or deleting header fields together with their field
 * controls. Each edit loads the form and binds its entity, changes the entity items and the form's
 * control items in step, then saves both through MetadataDao. It returns null on success or a
 * message on failure. tableNameMap is per-instance state that must be set before save, so that
 * linked-table inner forms get their generated table names.
 */
package kd.bos.nocode.design;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.designer.dao.DesignerData;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.nocode.ext.metadata.entity.field.AbstractNoCodeField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreateDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreatorField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifierField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifyDateField;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.entity.NoCodeBillEntity;
import kd.bos.nocode.ext.metadata.entity.NoCodeEntryEntity;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import kd.bos.nocode.restapi.service.util.FormPublishHelper;

/**
 * 表单设计数据的操作
 */
public class NoCodeDesignerData extends DesignerData {

    /**
     * Model type that selects the no-code paths; it is also the target type for convertTo.
     */
    private static final String NOCODE_MODEL = "NoCodeModel";

    /** 单据编号、单据状态字段的标识 */
    private static final String BILL_NO_FIELD = "nocodebillnofield";
    private static final String BILL_STATUS_FIELD = "billstatus";

    /** 新表单的系统设置：不显示记录信息（创建人、修改人等）与单据编号 */
    private static final String SYS_SETTING = "{\"System_CategoryRecordInfo\":false,\"System_CategoryBillNo\":false}";

    /** 无代码元素所在的包 */
    private static final String[] PACKAGES = {"kd.bos.nocode.ext.metadata.entity.field.", "kd.bos.nocode.ext.metadata.entity.",
            "kd.bos.nocode.ext.metadata.form.control.", "kd.bos.nocode.ext.metadata.form."};

    /** 关联表格内部表单的表名：关联表格的元素 id -> 表名 */
    private Map<String, String> tableNameMap = new HashMap<>();

    /** 启用表单：把表单的权限发布到应用 */
    public void enableForm(String appId, String formId) {
        // Publishes the form's permissions into the given app.
        FormPublishHelper.publish(formId, appId);
    }

    /**
     * Stores the caller's map itself, so later changes to that map are seen by save.
     */
    public void setTableNameMap(Map<String, String> tableNameMap) {
        this.tableNameMap = tableNameMap;
    }

    /**
     * 空白模型：无代码表单为单据根控件（含系统设置）与单据头实体（含系统字段），其他模型按平台；
     * 复制（isCopy）时为源表单（srcFormId）的设计内容，换为新表单的标识与名称
     */
    @Override
    public Map<String, Object> createBlankModel(Map<String, Object> parameters) {
        // Any other model type goes to the platform unchanged; the match is exact and
        // case-sensitive.
        if (!NOCODE_MODEL.equals(parameters.get("modelType"))) {
            return super.createBlankModel(parameters);
        }
        LocaleString name = new LocaleString((String) parameters.get("name"));
        // Only a Boolean true triggers copying; a string "true" builds a blank form instead.
        if (Boolean.TRUE.equals(parameters.get("isCopy"))) {
            return copyModel(parameters, name);
        }
        // The new form id serves as both id and key of the root control.
        NoCodeBillFormAp root = new NoCodeBillFormAp();
        root.setId((String) parameters.get("id"));
        root.setKey((String) parameters.get("id"));
        root.setName(name);
        root.setSysSetting(SYS_SETTING);
        NoCodeBillEntity bill = new NoCodeBillEntity();
        bill.setName(name);
        // The bill number and status keys are set before those fields exist; the loop below adds
        // fields with exactly these keys.
        bill.setBillNo(BILL_NO_FIELD);
        bill.setBillStatus(BILL_STATUS_FIELD);
        // Converts the platform's blank model for this root and bill entity into FormMetadata, so
        // the system fields can be added as objects.
        FormMetadata form = (FormMetadata) convertTo(blankModel(parameters, root, bill), NOCODE_MODEL);
        EntityMetadata entity = form.getEntityMetadata();
        // sysFields and keys are parallel arrays: index i of each describes the same field. For
        // example, i = 0 gives NoCodeBillNoField the id and key nocodebillnofield, the caption 编号
        // and the column fbillno. Reordering one array alone mismatches fields with their keys.
        Field<?>[] sysFields = {new NoCodeBillNoField(), new BillStatusField(), new NoCodeCreatorField(), new NoCodeCreateDateField(),
                new NoCodeModifierField(), new NoCodeModifyDateField()};
        String[][] keys = {{BILL_NO_FIELD, "编号", "fbillno"}, {BILL_STATUS_FIELD, "单据状态", "fbillstatus"},
                {"nocodecreatorfield", "创建人", "fcreatorid"}, {"nocodecreatedatefield", "创建时间", "fcreatetime"},
                {"nocodemodifierfield", "修改人", "fmodifierid"}, {"nocodemodifydatefield", "修改时间", "fmodifytime"}};
        for (int i = 0; i < sysFields.length; i++) {
            sysFields[i].setId(keys[i][0]);
            sysFields[i].setKey(keys[i][0]);
            sysFields[i].setName(new LocaleString(keys[i][1]));
            sysFields[i].setFieldName(keys[i][2]);
            // Parenting to the root entity id places each system field in the bill header.
            sysFields[i].setParentId(entity.getRootEntity().getId());
            entity.getItems().add(sysFields[i]);
        }
        // Returns the design content built in the current locale, as the designer expects from
        // createBlankModel.
        return form.buildDesignMeta(LocaleString.CURRENT);
    }

    /** 复制表单的设计内容：分录另建表（关联表格仍用所关联表单的表） */
    private Map<String, Object> copyModel(Map<String, Object> parameters, LocaleString name) {
        // Loads the source form's designer metadata and re-identifies it with the new id via
        // generateTemplateMeta; only the names are then replaced.
        String srcFormId = (String) parameters.get("srcFormId");
        FormMetadata form = generateTemplateMeta(MetadataDao.loadDesignerMetadata(srcFormId, LocaleString.CURRENT),
                (String) parameters.get("id"));
        form.setName(name);
        form.getEntityMetadata().getRootEntity().setName(name);
        // Clearing the table name on NoCodeEntryEntity items stops the copy from writing into the
        // source form's entry tables; other entities keep their table names.
        form.getEntityMetadata().getEntitys().stream().filter(e -> e instanceof NoCodeEntryEntity).forEach(e -> e.setTableName(null));
        return form.buildDesignMeta(LocaleString.CURRENT);
    }

    /** 保存设计内容：关联表格内部表单使用生成的表名 */
    @Override
    public Map<String, Object> save(Map<String, Object> content) {
        // content must hold entitymeta with an Items list. Each item whose Id is a key in
        // tableNameMap gets that TableName; for example, Id x with map {x: t_a} sets TableName to
        // t_a. Items not in the map are left as they are.
        Map<String, Object> entityMeta = (Map<String, Object>) content.get("entitymeta");
        for (Map<String, Object> item : (List<Map<String, Object>>) entityMeta.get("Items")) {
            String tableName = tableNameMap.get(String.valueOf(item.get("Id")));
            if (tableName != null) {
                item.put("TableName", tableName);
            }
        }
        return super.save(content);
    }

    /**
     * 保存设计内容
     *
     * @param fromTemplate 内容来自模板
     * @param copy         内容复制自其他表单
     */
    public Map<String, Object> save(Map<String, Object> content, boolean fromTemplate, boolean copy) {
        // Records fromTemplate as a Boolean in content, then saves through the overload above, so
        // table-name substitution still applies.
        content.put("fromTemplate", fromTemplate);
        return save(content);
    }

    /** 由模板的设计内容生成新表单（标识为 id）的元数据 */
    public FormMetadata generateTemplateMeta(Map<String, Object> content, String id) {
        // Converts the design content into FormMetadata so that ids can be changed as objects.
        FormMetadata formMeta = (FormMetadata) convertTo(content, NOCODE_MODEL);
        EntityMetadata entityMeta = formMeta.getEntityMetadata();
        // The old root ids are read before anything is renamed, because they are needed to find
        // the direct children to re-parent.
        String oldAp = formMeta.getRootAp().getId();
        String oldEntity = entityMeta.getRootEntity().getId();
        // Only direct children of the old root control and old root entity are moved under the new
        // id; deeper items keep their parents, whose ids do not change.
        formMeta.getItems().stream().filter(i -> oldAp.equals(i.getParentId())).forEach(i -> i.setParentId(id));
        entityMeta.getItems().stream().filter(i -> oldEntity.equals(i.getParentId())).forEach(i -> i.setParentId(id));
        // The form, its entity link, the root control, the entity and the root entity all take the
        // same id as both id and key, as in createBlankModel.
        formMeta.setId(id);
        formMeta.setKey(id);
        formMeta.setEntityId(id);
        formMeta.getRootAp().setId(id);
        formMeta.getRootAp().setKey(id);
        entityMeta.setId(id);
        entityMeta.setKey(id);
        entityMeta.getRootEntity().setId(id);
        entityMeta.getRootEntity().setKey(id);
        return formMeta;
    }

    @Override
    protected Class<?> elementClass(String type) {
        // Tries the no-code packages in order (fields, entities, form controls, forms), so a
        // no-code class shadows a platform class with the same simple name; the platform resolves
        // the type only when none of them loads.
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + type);
            } catch (ClassNotFoundException e) {
                // 平台元素
            }
        }
        return super.elementClass(type);
    }

    /**
     * 在单据头最前面添加字段及其控件并保存表单；失败时返回原因
     */
    public String addFields2RootPrepend(String formId, Map<Field<?>, FieldAp> field2FieldAp) {
        // A missing form returns a message instead of throwing.
        FormMetadata form = load(formId);
        if (form == null) {
            return "表单不存在：" + formId;
        }
        EntityMetadata entity = form.getEntityMetadata();
        String rootAp = form.getRootAp().getId();
        // Existing root controls are first shifted down by the number of new fields, so the new
        // controls take indexes 0 to n-1; with 2 new fields, a control at index 0 moves to 2.
        form.getItems().stream().filter(c -> rootAp.equals(c.getParentId()))
                .forEach(c -> c.setIndex(c.getIndex() + field2FieldAp.size()));
        int index = 0;
        // Map iteration order fixes the order of the new fields, so a LinkedHashMap keeps the
        // caller's order. Entity items go in at 1 + index, after the first item.
        for (Map.Entry<Field<?>, FieldAp> entry : field2FieldAp.entrySet()) {
            addField(form, entry.getKey(), entry.getValue(), index, 1 + index);
            index++;
        }
        return save(form, entity);
    }

    /**
     * 按标识更新字段：已有的字段改名（类型不同时换为新类型），没有的追加到单据头；表单名称非空时一并修改。失败时返回原因
     */
    public String updateFieldItem(String formNumber, Map<Field<?>, FieldAp> field2FieldAp, String formName) {
        // The form id is found by number first; load treats a null id as not found.
        FormMetadata form = load(MetadataDao.getIdByNumber(formNumber, MetaCategory.Form));
        if (form == null) {
            return "表单不存在：" + formNumber;
        }
        EntityMetadata entity = form.getEntityMetadata();
        // A null or empty name leaves the names alone; otherwise the form and its root entity are
        // renamed together.
        if (formName != null && !formName.isEmpty()) {
            form.setName(new LocaleString(formName));
            entity.getRootEntity().setName(new LocaleString(formName));
        }
        // New controls go after the current root children; with 5 children, the new indexes are 5,
        // 6, and so on.
        int index = (int) form.getItems().stream().filter(c -> form.getRootAp().getId().equals(c.getParentId())).count();
        for (Map.Entry<Field<?>, FieldAp> entry : field2FieldAp.entrySet()) {
            Field<?> field = entry.getKey();
            // Matches by key among Field items only, taking the first match.
            EntityItem<?> old = entity.getItems().stream().filter(f -> f instanceof Field && field.getKey().equals(f.getKey()))
                    .findFirst().orElse(null);
            if (old == null) {
                // A new key is appended to the end of the entity items.
                addField(form, field, entry.getValue(), index++, entity.getItems().size());
            } else if (old.getClass() == field.getClass()) {
                old.setName(field.getName());
                form.getItems().stream().filter(c -> c instanceof FieldAp && old.getId().equals(((FieldAp) c).getFieldId()))
                        .forEach(c -> c.setName(field.getName()));
            } else {
                // 字段类型改变：沿用原字段的标识、列与位置
                field.setId(old.getId());
                // The retyped field keeps the old id, parent and column, so the stored data column
                // is reused.
                field.setParentId(old.getParentId());
                field.setFieldName(((Field<?>) old).getFieldName());
                if (field instanceof AbstractNoCodeField) {
                    ((AbstractNoCodeField<?>) field).setFieldTypeChanged(true);
                }
                // Replaces the old field at the same list position, so entity item order is kept.
                entity.getItems().set(entity.getItems().indexOf(old), field);
                // Finds the first control bound to the old field.
                ControlAp<?> oldAp = form.getItems().stream().filter(c -> c instanceof FieldAp && old.getId().equals(((FieldAp) c).getFieldId()))
                        .findFirst().orElse(null);
                FieldAp ap = entry.getValue();
                // The new control takes the old field id both as its own id and as its bound field
                // id.
                ap.setId(old.getId());
                ap.setFieldId(old.getId());
                // Only when an old control exists does the new control take its place, parent and
                // index.
                if (oldAp != null) {
                    ap.setParentId(oldAp.getParentId());
                    ap.setIndex(oldAp.getIndex());
                    form.getItems().set(form.getItems().indexOf(oldAp), ap);
                }
            }
        }
        return save(form, entity);
    }

    /**
     * 关联表单的字段变化：删除 deleteKeys 的字段及其控件，按 editKeys（fieldKey、fieldCaption）改名，追加没有的字段。失败时返回原因
     */
    public String updateFieldItem(String formId, Map<Field<?>, FieldAp> field2FieldAp, List<String> deleteKeys,
                                  List<Map<String, String>> editKeys) {
        FormMetadata form = load(formId);
        if (form == null) {
            return "表单不存在：" + formId;
        }
        EntityMetadata entity = form.getEntityMetadata();
        List<String> ids = new java.util.ArrayList<>();
        // removeIf also records the ids of the removed fields; ids.add returns true, so the
        // predicate is unchanged. The controls bound to those ids are removed next, which needs
        // the ids collected first.
        entity.getItems().removeIf(f -> f instanceof Field && deleteKeys.contains(f.getKey()) && ids.add(f.getId()));
        form.getItems().removeIf(c -> c instanceof FieldAp && ids.contains(((FieldAp) c).getFieldId()));
        // Renames by fieldKey, applying the caption to matching fields and their controls; a key
        // with no match does nothing.
        for (Map<String, String> edit : editKeys) {
            LocaleString caption = new LocaleString(edit.get("fieldCaption"));
            entity.getItems().stream().filter(f -> f instanceof Field && f.getKey().equals(edit.get("fieldKey"))).forEach(f -> {
                f.setName(caption);
                form.getItems().stream().filter(c -> c instanceof FieldAp && f.getId().equals(((FieldAp) c).getFieldId()))
                        .forEach(c -> c.setName(caption));
            });
        }
        // The starting control index is counted after the deletions above.
        int index = (int) form.getItems().stream().filter(c -> form.getRootAp().getId().equals(c.getParentId())).count();
        for (Map.Entry<Field<?>, FieldAp> entry : field2FieldAp.entrySet()) {
            // Adds a field only when no entity item already has its key; existing keys are left
            // untouched.
            if (entity.getItems().stream().noneMatch(f -> f.getKey().equals(entry.getKey().getKey()))) {
                addField(form, entry.getKey(), entry.getValue(), index++, entity.getItems().size());
            }
        }
        return save(form, entity);
    }

    /**
     * 关联表格改动被引用表单的字段：fieldInfos 为 字段标识 -> {status: delete 时删除, 否则按 title 改名}。失败时返回原因
     */
    public String updateOrDel(String formId, Map<String, Object> fieldInfos) {
        List<String> deleteKeys = new java.util.ArrayList<>();
        List<Map<String, String>> editKeys = new java.util.ArrayList<>();
        // Each value must be a map. A status of "delete" deletes the field; any other status, or
        // none, renames it to title. For example, {a: {status: delete}, b: {title: X}} deletes a
        // and renames b to X.
        for (Map.Entry<String, Object> info : fieldInfos.entrySet()) {
            Map<String, Object> status = (Map<String, Object>) info.getValue();
            if ("delete".equals(status.get("status"))) {
                deleteKeys.add(info.getKey());
            } else {
                Map<String, String> edit = new HashMap<>();
                edit.put("fieldKey", info.getKey());
                edit.put("fieldCaption", (String) status.get("title"));
                editKeys.add(edit);
            }
        }
        // The empty map means no fields are added.
        return updateFieldItem(formId, new java.util.LinkedHashMap<>(), deleteKeys, editKeys);
    }

    /**
     * 关联表格的内部表单：单据头的字段换成表格的字段（沿用其列）。失败时返回原因
     */
    public String deleteAndAddFields2Root(String formId, Map<Field<?>, FieldAp> field2FieldAp) {
        FormMetadata form = load(formId);
        if (form == null) {
            return "表单不存在：" + formId;
        }
        EntityMetadata entity = form.getEntityMetadata();
        String root = entity.getRootEntity().getId();
        List<String> ids = new java.util.ArrayList<>();
        // Removes only Field items whose parent is the root entity, so entry fields and non-field
        // items stay; the collected ids then drive removal of their controls.
        entity.getItems().removeIf(f -> f instanceof Field && root.equals(f.getParentId()) && ids.add(f.getId()));
        form.getItems().removeIf(c -> c instanceof FieldAp && ids.contains(((FieldAp) c).getFieldId()));
        int index = 0;
        for (Map.Entry<Field<?>, FieldAp> entry : field2FieldAp.entrySet()) {
            // Each new field is appended to the entity items, and its control takes index 0, 1,
            // and so on in map order.
            addField(form, entry.getKey(), entry.getValue(), index, entity.getItems().size());
            index++;
        }
        return save(form, entity);
    }

    /** 表单元数据（已绑定实体元数据），不存在时为 null */
    private static FormMetadata load(String formId) {
        // A null id returns null without reading. Binding the entity metadata, read by the form's
        // entity id, is needed before getEntityMetadata is used by the edit methods.
        FormMetadata form = formId == null ? null : (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
        if (form != null) {
            form.bindEntityMetadata((EntityMetadata) MetadataDao.readMeta(form.getEntityId(), MetaCategory.Entity));
        }
        return form;
    }

    /**
     * Shared insert step, which does not shift the indexes of existing controls. A null or empty
     * column name defaults to "f" plus the lowercase key, so key AbcX gives fabcx. An itemIndex
     * past the end is clamped, which appends the field.
     */
    private static void addField(FormMetadata form, Field<?> field, FieldAp ap, int apIndex, int itemIndex) {
        EntityMetadata entity = form.getEntityMetadata();
        field.setParentId(entity.getRootEntity().getId());
        if (field.getFieldName() == null || field.getFieldName().isEmpty()) {
            field.setFieldName("f" + field.getKey().toLowerCase());
        }
        entity.getItems().add(Math.min(itemIndex, entity.getItems().size()), field);
        ap.setParentId(form.getRootAp().getId());
        ap.setIndex(apIndex);
        form.getItems().add(ap);
    }

    /**
     * Returns null after a successful save, or the runtime exception's message when saving fails.
     */
    private static String save(FormMetadata form, EntityMetadata entity) {
        try {
            MetadataDao.save(form, entity);
            return null;
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }
}
