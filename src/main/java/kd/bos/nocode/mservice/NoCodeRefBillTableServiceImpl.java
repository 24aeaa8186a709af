/*
 * Keeps a form's no-code reference tables in step with the target forms they point to, in two
 * phases. generateRefBill converts the designer content and checks and completes each reference
 * table (name, display properties, target form id). It then creates target forms that do not exist
 * yet and returns the old and new table maps, the edited reference fields and derived table names.
 * saveRefTableMetas takes that map back and deletes target pages that are no longer referenced. It
 * then writes each table's fields into its target form and applies the remaining field edits.
 * Errors are collected on the entity metadata, and when any exist an error map replaces the
 * result.
 */
package kd.bos.nocode.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.metadata.entity.NoCodeBillEntity;
import kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeAttachmentUploadField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateRangeField;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.service.sys.SysFormMetaServiceImpl;
import kd.bos.nocode.utils.BlackFormUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class NoCodeRefBillTableServiceImpl implements NoCodeRefBillTableService {

    /**
     * Keys of the failure map built by buildErrorResult.
     */
    private static final String SUCCESS = "success";
    private static final String ERRORS = "errors";
    private static final Log log = LogFactory.getLog(NoCodeRefBillTableServiceImpl.class);

    /**
     * Returns the map that saveRefTableMetas(content, result) consumes, with keys
     * oldRefTableMetas, newRefTableMetas, refFieldMetas and tableNames. An error map replaces it
     * when the converted metadata carries build errors.
     */
    public Map<String, Object> generateRefBill(Map<String, Object> content, Map<String, Object> oldContent) {
        EntityMetadata entityMetadata = null;
        try {
            Map<String, Object> result = new HashMap<>();
            FormMetadataConverter converter = new FormMetadataConverter();
            FormMetadata metadata = (FormMetadata) converter.convertTo(content);
            // With no old content the new metadata doubles as the old one, so both relation maps
            // come from the same entities and no target counts as removed.
            FormMetadata oldMetadata = metadata;
            if (oldContent != null) {
                oldMetadata = (FormMetadata) converter.convertTo(oldContent);
            }
            entityMetadata = metadata.getEntityMetadata();
            EntityMetadata oldEntityMetadata = oldMetadata.getEntityMetadata();

            // Read after conversion; it also removes refFieldEdit from the first form item of the
            // caller's content map.
            Map<String, Object> refFields = getRefFields(content);

            Tuple<Map<String, NoCodeRefBillTable>, Map<String, NoCodeRefBillTable>> tuple = this.fixupRefBillType(entityMetadata, oldEntityMetadata);
            Map<String, NoCodeRefBillTable> oldRelationMap = tuple.item2;
            Map<String, NoCodeRefBillTable> relationMap = tuple.item1;

            Map<String, String> tableNameMap = new HashMap<>();
            result.put("oldRefTableMetas", oldRelationMap);
            result.put("newRefTableMetas", relationMap);
            result.put("refFieldMetas", refFields);

            // Target forms are created here, through saveInnerForm inside fixupRelationForm, only
            // when at least one reference table exists.
            if (!relationMap.isEmpty()) {
                tableNameMap = this.fixupRelationForm(relationMap);
            }
            result.put("tableNames", tableNameMap);

            // 如果有报错信息, 只返回报错信息
            return buildErrorResult(entityMetadata, result);
        } catch (Exception exc) {
            Map<String, Object> result = new HashMap<>();
            // Both messages come from fixupRefBillType, which has already recorded a level-2 error
            // on entityMetadata before throwing, so the error map is returned without logging.
            if ("PropsDisplay is null".equals(exc.getMessage()) || "BillEntityIdEx is null".equals(exc.getMessage())) {
                return buildErrorResult(entityMetadata, result);
            } else {
                log.warn(exc);
                // A failure before entityMetadata is set, such as during conversion, has nowhere
                // to record the error and is rethrown. Otherwise the message becomes a level-2
                // error with an empty item id and property.
                if (entityMetadata == null) {
                    throw exc;
                }
                entityMetadata.addError(getErrorInfo("", "", exc.getMessage()));
                return buildErrorResult(entityMetadata, result);
            }
        }
    }

    /**
     * Second phase: result must be the map returned by generateRefBill, since its three maps are
     * read without null checks. Old-page deletion runs before saving, and pages whose target is
     * still in the new map are kept. Per-form field edits run last, on whatever refFields entries
     * saving left behind.
     */
    public Map<String, Object> saveRefTableMetas(Map<String, Object> content, Map<String, Object> result) {
        EntityMetadata entityMetadata = null;
        try {
            Map<String, Object> res = new HashMap<>();
            FormMetadataConverter converter = new FormMetadataConverter();
            FormMetadata metadata = (FormMetadata) converter.convertTo(content);
            entityMetadata = metadata.getEntityMetadata();

            Map<String, NoCodeRefBillTable> oldRelationMap = (Map<String, NoCodeRefBillTable>) result.get("oldRefTableMetas");
            Map<String, NoCodeRefBillTable> relationMap = (Map<String, NoCodeRefBillTable>) result.get("newRefTableMetas");
            Map<String, Object> refFields = (Map<String, Object>) result.get("refFieldMetas");

            if (!oldRelationMap.isEmpty()) {
                this.fixupOldRelationForm(oldRelationMap, relationMap);
            }

            if (!relationMap.isEmpty()) {
                this.saveRefTableMetas(metadata, relationMap, refFields);
            }

            // Entries for source-"2" targets were removed by the private saveRefTableMetas, so
            // only other forms' field edits are applied here; an empty field map is skipped.
            for (Map.Entry<String, Object> formInfo : refFields.entrySet()) {
                String formId = formInfo.getKey();
                Map<String, Object> fieldInfos = (Map<String, Object>) formInfo.getValue();

                if (!fieldInfos.isEmpty()) {
                    NoCodeDesignerData newData = new NoCodeDesignerData();
                    newData.updateOrDel(formId, fieldInfos);
                }
            }

            return buildErrorResult(entityMetadata, res);
        } catch (Exception exc) {
            Map<String, Object> res = new HashMap<>();
            log.warn(exc);
            if (entityMetadata == null) {
                throw exc;
            }
            entityMetadata.addError(getErrorInfo("", "", exc.getMessage()));
            return buildErrorResult(entityMetadata, res);
        }
    }

    /**
     * When any build error exists, the passed result is discarded and a new map with success=false
     * and only the level-2 errors is returned. Lower levels are dropped from the list but still
     * cause failure. With no errors the given map comes back unchanged.
     */
    private Map<String, Object> buildErrorResult(EntityMetadata entityMetadata, Map<String, Object> result) {
        if (!entityMetadata.getBuildErrors().isEmpty()) {
            result = new HashMap<>();
            List<ErrorInfo> errors = entityMetadata.getBuildErrors().stream().filter(error -> error.getLevel() == 2).collect(Collectors.toList());
            result.put(SUCCESS, false);
            result.put(ERRORS, errors);
        }
        return result;
    }

    /**
     * Expects formmeta with a non-empty Items list. refFieldEdit is removed from the first item
     * whether or not it is a map. Only a map value is returned, keyed by target form id; otherwise
     * the result is an empty immutable map.
     */
    private Map<String, Object> getRefFields(Map<String, Object> content) {
        Map<String, Object> formmeta = (Map<String, Object>) content.get("formmeta");
        List<Map<String, Object>> items = (List<Map<String, Object>>) formmeta.get("Items");
        if (items.get(0).containsKey("refFieldEdit")) {
            if (items.get(0).get("refFieldEdit") instanceof Map) {
                Map<String, Object> refFields = (Map<String, Object>) items.get(0).get("refFieldEdit");
                items.get(0).remove("refFieldEdit");
                return refFields;
            } else {
                items.get(0).remove("refFieldEdit");
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Returns (new, old) maps, each keyed by target form id (BillEntityIdEx), so two tables with
     * the same target overwrite each other and the last one wins. Each validation failure records
     * an error and then throws, which stops the scan at the first bad table.
     */
    private Tuple<Map<String, NoCodeRefBillTable>, Map<String, NoCodeRefBillTable>> fixupRefBillType(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
        Map<String, NoCodeRefBillTable> relationMap = new HashMap<>();
        Map<String, NoCodeRefBillTable> oldRelationMap = new HashMap<>();
        Tuple<Map<String, NoCodeRefBillTable>, Map<String, NoCodeRefBillTable>> tuple = new Tuple(relationMap, oldRelationMap);

        List<Entity<?, ?>> entities = entityMetadata.getEntitys();
        for (Entity<?, ?> entity : entities) {
            if (entity instanceof NoCodeRefBillTable) {
                NoCodeRefBillTable refBillTable = (NoCodeRefBillTable) entity;
                // The name needs a value in the current language, not just in another one. This
                // case throws the PropsDisplay message so the caller's catch treats it as already
                // reported.
                if (StringUtils.isBlank(refBillTable.getName()) || StringUtils.isBlank(refBillTable.getName().get(Lang.get().toString()))) {
                    entityMetadata.addError(getErrorInfo(refBillTable.getId(), "Name", "名称不能为空"));
                    throw new KDBizException("PropsDisplay is null");
                }
                if (StringUtils.isBlank(refBillTable.getPropsDisplay())) {
                    String name = refBillTable.getName() == null ? "" : refBillTable.getName().getLocaleValue();
                    String errorMsg = String.format(ResManager.loadKDString("请选择显示内容", "NoCodeRefBillField_DISPLAY_PROP_IS_EMPTY", "nocode_system", new Object[0]), name);
                    entityMetadata.addError(getErrorInfo(refBillTable.getId(), "PropsDisplay", errorMsg));
                    throw new KDBizException("PropsDisplay is null");
                }

                // Source form "1" with no target id gets a fresh one, unless the same table id
                // already had a target in the old metadata. Reusing that id keeps the table
                // pointing at the form created on an earlier save instead of creating another.
                if ("1".equals(refBillTable.getSourceForm()) && StringUtils.isBlank(refBillTable.getBillEntityIdEx())) {
                    String formId = FormMetaUtil.genIdUrlFriendly();
                    if (oldEntityMetadata.getEntryById(refBillTable.getId()) != null) {
                        NoCodeRefBillTable oldTable = (NoCodeRefBillTable) oldEntityMetadata.getEntryById(refBillTable.getId());
                        if (StringUtils.isNotBlank(oldTable.getBillEntityIdEx())) {
                            // 已经填写了BillEntityIdEx
                            formId = oldTable.getBillEntityIdEx();
                        }
                    }
                    refBillTable.setBillEntityIdEx(formId);
                    refBillTable.setAppId(entityMetadata.getBizappId());
                } else {
                    // Any other source form must already name its target form.
                    if (StringUtils.isBlank(refBillTable.getBillEntityIdEx())) {
                        String errorMsg = ResManager.loadKDString("不能为空", "NoCodeRefBillField_BillEntityId_Is_Null", "nocode_system", new Object[0]);
                        entityMetadata.addError(getErrorInfo(refBillTable.getId(), "BillEntityIdEx", errorMsg));
                        throw new KDBizException("BillEntityIdEx is null");
                    }
                    refBillTable.setAppId(entityMetadata.getBizappId());
                }
                relationMap.put(refBillTable.getBillEntityIdEx(), refBillTable);
            }
        }

        // Old tables are collected without validation, since they only feed deletion decisions.
        List<Entity<?, ?>> oldEntities = oldEntityMetadata.getEntitys();
        for (Entity<?, ?> entity : oldEntities) {
            if (entity instanceof NoCodeRefBillTable) {
                NoCodeRefBillTable refBillTable = (NoCodeRefBillTable) entity;
                oldRelationMap.put(refBillTable.getBillEntityIdEx(), refBillTable);
            }
        }

        return tuple;
    }

    /**
     * Deletes the target page of each old table whose target id is missing from the new map.
     * Source-"2" targets are skipped, matching saveInnerForm, which never creates them.
     */
    private void fixupOldRelationForm(Map<String, NoCodeRefBillTable> oldRelationMap, Map<String, NoCodeRefBillTable> relationMap) {
        for (Map.Entry<String, NoCodeRefBillTable> entry : oldRelationMap.entrySet()) {
            NoCodeRefBillTable refBillTable = entry.getValue();

            if ("2".equals(refBillTable.getSourceForm()) || relationMap.containsKey(entry.getKey())) {
                continue;
            }

            // 清空引用的表单
            SysFormMetaServiceImpl.FormMetaServiceDeleteImpl.deletePage(entry.getKey(), refBillTable.getAppId());
        }
    }

    /**
     * Each channel is a parsed random number reduced modulo 256, e.g. 300 becomes 44 and prints as
     * 2C. The result is '#' followed by six hex digits.
     */
    private String randomColor() {
        int red = Integer.parseInt(kd.bos.util.StringUtils.randomNumber(3)) % 256;
        int green = Integer.parseInt(kd.bos.util.StringUtils.randomNumber(3)) % 256;
        int blue = Integer.parseInt(kd.bos.util.StringUtils.randomNumber(3)) % 256;

        return String.format("#%02X%02X%02X", red, green, blue);
    }

    /**
     * Creates missing target forms first. Then, for each target, it copies the table's fields into
     * that form, renamed to their base key and id.
     */
    private void saveRefTableMetas(FormMetadata metadata, Map<String, NoCodeRefBillTable> relationMap, Map<String, Object> refFields) {
        this.saveInnerForm(relationMap);
        List<String> processList = new ArrayList<>(10);
        EntityMetadata entityMetadata = metadata.getEntityMetadata();
        for (Map.Entry<String, NoCodeRefBillTable> entry : relationMap.entrySet()) {
            NoCodeRefBillTable refBillTable = entry.getValue();

            // Source-"2" targets rejected by BlackFormUtil are left untouched, and a target id
            // already handled is not written twice.
            if (("2".equals(refBillTable.getSourceForm()) && BlackFormUtil.isBlackBill(refBillTable.getBillEntityIdEx(), refBillTable.getAppId()))
                    || processList.contains(refBillTable.getBillEntityIdEx())) {
                continue;
            }

            processList.add(refBillTable.getBillEntityIdEx());

            List<EntityItem<?>> entityList = refBillTable.getItems();
            Map<Field<?>, FieldAp> field2FieldAp = new LinkedHashMap<>();
            for (EntityItem<?> item : entityList) {
                // 内部不能保存NoCodeBillEntity
                if (!(item instanceof Field) || (item instanceof NoCodeBillEntity)) {
                    continue;
                }

                Field<?> field = (Field) item;

                // A field without a column name takes it from the item with the same id in the
                // host form's entity metadata; date-range fields copy the start and end column
                // names instead. That item is expected to exist with the same type.
                if (StringUtils.isBlank(field.getFieldName())) {
                    if (field instanceof NoCodeDateRangeField) {
                        NoCodeDateRangeField newSave_field = (NoCodeDateRangeField) entityMetadata.getItemById(field.getId());
                        ((NoCodeDateRangeField) field).setStartDateFieldName(newSave_field.getStartDateFieldName());
                        ((NoCodeDateRangeField) field).setEndDateFieldName(newSave_field.getEndDateFieldName());
                    } else {
                        Field<?> newSave_field = (Field) entityMetadata.getItemById(field.getId());
                        field.setFieldName(newSave_field.getFieldName());
                    }
                }
                // 附件控件
                if (item instanceof NoCodeAttachmentUploadField) {
                    // Attachment fields likewise take their table name from the host form's item
                    // with the same id.
                    NoCodeAttachmentUploadField newSave_field = (NoCodeAttachmentUploadField) entityMetadata.getItemById(field.getId());
                    ((NoCodeAttachmentUploadField) item).setTableName(newSave_field.getTableName());
                }

                String key = field.getKey();
                String id = field.getId();

                // Fields with no ap in the host form metadata are left out of the target form.
                FieldAp ap = (FieldAp) metadata.getItem(field.getId());
                if (ap == null) {
                    continue;
                }

                // The suffix after the last underscore is dropped from both id and key, e.g. key
                // text1_ab becomes text1, while a key with no underscore stays as it is. The field
                // and its ap then share that base key and id.
                String refTableId = id;
                if (id.contains("_")) {
                    refTableId = id.substring(0, id.lastIndexOf("_"));
                }

                String refTableKey = key;
                if (key.contains("_")) {
                    refTableKey = key.substring(0, key.lastIndexOf("_"));
                }

                // Date-range sub-keys follow the base key, e.g. text1_startdate and text1_enddate,
                // and the matching custom properties are removed from the ap.
                if (field instanceof NoCodeDateRangeField) {
                    ((NoCodeDateRangeField) field).setStartDateFieldKey(refTableKey + "_startdate");
                    ((NoCodeDateRangeField) field).setEndDateFieldKey(refTableKey + "_enddate");

                    ap.getCustomProperties().remove("StartDateFieldKey");
                    ap.getCustomProperties().remove("EndDateFieldKey");
                }

                field.setKey(refTableKey);
                field.setId(refTableId);
                ap.setKey(refTableKey);
                ap.setFieldId(refTableId);
                ap.setId(refTableId);
                ap.setField(field);

                field2FieldAp.put(field, ap);
            }

            // Source-"2" targets get an incremental update. That form's edit entry is split into
            // keys with status delete and the rest as key/caption pairs. The entry is then removed
            // from refFields so the public method does not apply it a second time. Other targets
            // have their root fields replaced with the collected ones.
            if ("2".equals(refBillTable.getSourceForm())) {
                List<String> deleteKeys = new ArrayList<>();
                List<Map<String, String>> editKeys = new ArrayList<>(10);
                if (refFields.containsKey(refBillTable.getBillEntityIdEx())) {
                    Map<String, Map<String, Object>> fieldsStatus = (Map<String, Map<String, Object>>) refFields.get(refBillTable.getBillEntityIdEx());
                    for (Map.Entry<String, Map<String, Object>> item : fieldsStatus.entrySet()) {
                        String operateType = (String) item.getValue().get("status");
                        if ("delete".equals(operateType)) {
                            deleteKeys.add(item.getKey());
                        } else {
                            Map<String, String> map = new HashMap<>(16);
                            map.put("fieldKey", item.getKey());
                            map.put("fieldCaption", (String) item.getValue().get("title"));
                            editKeys.add(map);
                        }
                    }
                    refFields.remove(refBillTable.getBillEntityIdEx());
                }

                NoCodeDesignerData newData = new NoCodeDesignerData();
                newData.updateFieldItem(refBillTable.getBillEntityIdEx(), field2FieldAp, deleteKeys, editKeys);
            } else {
                NoCodeDesignerData newData = new NoCodeDesignerData();
                newData.deleteAndAddFields2Root(refBillTable.getBillEntityIdEx(), field2FieldAp);
            }
        }
    }

    /**
     * Ensures each target form that is not source "2" exists. An existing form only gets an app
     * menu entry, and only when isInner2Outer is set and the app has no menu for that form id. A
     * missing form is created with the table's name, target id and app id, plus menu info when
     * isInner2Outer is set.
     */
    private void saveInnerForm(Map<String, NoCodeRefBillTable> relationMap) {
        for (Map.Entry<String, NoCodeRefBillTable> entry : relationMap.entrySet()) {
            NoCodeRefBillTable refBillTable = entry.getValue();

            if ("2".equals(refBillTable.getSourceForm())) {
                continue;
            }

            Map<String, Object> content = MetadataDao.loadDesignerMetadata(refBillTable.getBillEntityIdEx(), RequestContext.get().getLang().toString());

            // The display name goes through cleanXSSParam before it is used as a menu or form
            // name.
            String name = refBillTable.getName().toString();
            name = StringUtil.cleanXSSParam(name);
            if (content != null && !content.isEmpty()) {
                if (refBillTable.isInner2Outer()) {
                    AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(refBillTable.getAppId(), false);
                    Map<String, Object> menuInfo = new HashMap<>();
                    int svgIndex = 10;
                    String color = this.randomColor();
                    // The menu icon URL carries the random color and svg index 10, and parentId is
                    // left empty.
                    menuInfo.put("image", "nocode/v2/nocode_sys/common/svgs/create_svg_line?color=%23" + color + "&svg=svg" + svgIndex);
                    menuInfo.put("parentId", "");
                    long count = appMetadata.getAppMenus().stream().filter(m -> m.getFormId().equals(entry.getKey())).count();
                    if (count <= 0) {
                        SysFormMetaServiceImpl.FormMetaServiceSaveImpl restSave = new SysFormMetaServiceImpl.FormMetaServiceSaveImpl();
                        restSave.saveMenuInfo(name, entry.getKey(), appMetadata, menuInfo);
                    }
                }
                continue;
            }

            RestApiSaveItemData saveItemData = new RestApiSaveItemData();
            Map<String, Object> parameters = new HashMap<>(10);
            // Names longer than 50 characters are cut to 47 plus "...", so the stored name is at
            // most 50 characters; a 60-character name keeps its first 47.
            parameters.put("name", name.length() > 50 ? (name.substring(0, 47) + "...") : name);
            parameters.put("id", entry.getKey());
            parameters.put("bizappid", refBillTable.getAppId());

            if (refBillTable.isInner2Outer()) {
                Map<String, Object> menuInfo = new HashMap<>();
                int svgIndex = 10;
                String color = this.randomColor();
                menuInfo.put("image", "nocode/v2/nocode_sys/common/svgs/create_svg_line?color=%23" + color + "&svg=svg" + svgIndex);
                menuInfo.put("parentId", "");
                parameters.put("menuInfo", menuInfo);
            }

            SysFormMetaServiceImpl.FormMetaServiceSaveImpl restSave = new SysFormMetaServiceImpl.FormMetaServiceSaveImpl();
            restSave.createModel(parameters, saveItemData);
        }
    }

    /**
     * Maps each reference table's id to t_nc_ followed by its target form id, e.g. target abc
     * gives t_nc_abc. Source-"2" targets rejected by BlackFormUtil get no entry. It also creates
     * missing target forms through saveInnerForm.
     */
    private Map<String, String> fixupRelationForm(Map<String, NoCodeRefBillTable> relationMap) {
        this.saveInnerForm(relationMap);

        Map<String, String> tableNameMap = new HashMap<>();
        List<String> processList = new ArrayList<>();
        for (Map.Entry<String, NoCodeRefBillTable> entry : relationMap.entrySet()) {
            NoCodeRefBillTable refBillTable = entry.getValue();

            if ("2".equals(refBillTable.getSourceForm()) && BlackFormUtil.isBlackBill(refBillTable.getBillEntityIdEx(), refBillTable.getAppId())) {
                continue;
            }

            if (processList.contains(refBillTable.getBillEntityIdEx())) {
                String tableName = String.format("%s%s", "t_nc_", refBillTable.getBillEntityIdEx());
                tableNameMap.put(refBillTable.getId(), tableName);
                continue;
            }

            String tableName = String.format("%s%s", "t_nc_", entry.getKey());
            tableNameMap.put(refBillTable.getId(), tableName);
        }

        return tableNameMap;
    }

    /**
     * Unlike getErrorInfo, attaches the error to the entity metadata's own id with a level the
     * caller chooses.
     */
    private void addBuildError(int level, String propertyName, String error, EntityMetadata entityMetadata) {
        ErrorInfo info = new ErrorInfo();
        info.setItemId(entityMetadata.getId());
        info.setPropertyName(propertyName);
        info.setType("error");
        info.setLevel(level);
        info.setError(error);
        entityMetadata.addError(info);
    }

    /**
     * Level 2 is the only level buildErrorResult keeps, so every error made here reaches the
     * caller's error list.
     */
    private ErrorInfo getErrorInfo(String itemId, String propertyName, String errorMsg) {
        ErrorInfo info = new ErrorInfo();
        info.setItemId(itemId);
        info.setPropertyName(propertyName);
        info.setType("error");
        info.setLevel(2);
        info.setError(errorMsg);
        return info;
    }
}
