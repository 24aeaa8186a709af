/*
 * Builds the design-time domain model for the no-code model type and adds a business-content
 * category whose element types are reference-bill fields, each bound to one form of a target app.
 * getNoCodeDomainModel deserializes the inherited domain model and calls attachBizContent, then
 * hides unimplemented element types and returns JSON. attachBizContent takes the
 * NoCodeMulRefBillField element type from the general-content category as a sample.
 * createTheAppRefBillElementType then walks the app's form list, and for each form one of three
 * builders copies the sample through cloneFromMulRefElementType and presets its bill entity and
 * displayed properties. For the NoCodeModel type, the same service also supplies a default
 * property setting and a DAO plugin.
 */
package kd.bos.nocode.metadata.design;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.nocode.constant.CommonConstants;
import kd.bos.nocode.ext.metadata.DefaultElementPropertyFactory;
import kd.bos.nocode.metadata.dao.NoCodeExMetadataDaoPlugin;
import kd.bos.nocode.mservice.NoCodeDesignMetadataService;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.service.metadata.design.DesignMetadataService;
import kd.bos.service.metadata.design.DesignMetadataServiceImpl;

/**
 * Every no-code branch compares the model type with NoCodeModel ignoring case; other model types
 * get the inherited result, the unchanged map or null.
 */
public class NoCodeDesignMetadataServiceImpl extends DesignMetadataServiceImpl implements DesignMetadataService, NoCodeDesignMetadataService {

    private static Log log = LogFactory.getLog(NoCodeDesignMetadataServiceImpl.class);

    /**
     * Key under which customMap stores the default element property setting.
     */
    private static final String DEFAULT_PROP_SETTING = "DefaultPropSetting";

    private static final String CategoryGeneralContent = "CategoryGeneralContent";

    /**
     * Id and display name of the inserted category; the id also lets attachBizContent remove an
     * earlier copy before it adds a new one.
     */
    private static final String Category_Biz_Content_ID = "CategoryBizContent";
    private static final String Category_Biz_Content_Name = "业务内容";

    /**
     * Id of the sample element type, and the name of the property that holds the referenced bill
     * entity; both are matched ignoring case.
     */
    private static final String NoCodeMulRefBillField = "NoCodeMulRefBillField";
    private static final String BillEntityIdEx = "BillEntityIdEx";

    /**
     * Property whose editor default is a comma-separated list of the fields shown for a referenced
     * bill.
     */
    private static final String PropsDisplay = "PropsDisplay";

    /**
     * Keys read from each form row (label, value), the editor key set on cloned properties
     * (default), and the accept key that marks each clone as refbill-compatible.
     */
    private static final String DEFAULT = "default";
    private static final String VALUE = "value";
    private static final String LABEL = "label";
    private static final String COMPATIBLE_TYPE = "CompatibleType";

    @Override
    protected Map<String, Object> customMap(Map<String, Object> map, String modelType) {
        // The setting is only filled in when absent, so a setting already in the map is kept.
        if ("NoCodeModel".equalsIgnoreCase(modelType) && !map.containsKey(DEFAULT_PROP_SETTING)) {
            map.put(DEFAULT_PROP_SETTING, DefaultElementPropertyFactory.getDefaultPropSetting());
        }
        return map;
    }

    @Override
    public Object getCustomMetadataDaoPlugIn(String modelType) {
        // Other model types get null, meaning no custom DAO plugin.
        if ("NoCodeModel".equalsIgnoreCase(modelType)) {
            return new NoCodeExMetadataDaoPlugin();
        }
        return null;
    }

    /**
     * 无代码模型且指定了目标表单时，在领域模型中附加目标应用的业务内容分组
     */
    @Override
    public String getNoCodeDomainModel(String modelType, String targetFormId) {
        // Without the no-code type or a target form, the inherited JSON is returned as is: no
        // biz-content category is added and no element types are hidden.
        if (!"NoCodeModel".equalsIgnoreCase(modelType) || StringUtils.isBlank(targetFormId)) {
            return this.getDomainModel(modelType);
        }
        // A blank app id still reaches attachBizContent, which then inserts an empty biz-content
        // category if the sample is found.
        String targetAppId = MetadataDao.getAppIdByFormId(targetFormId);
        String domainModel = this.getDomainModel(modelType);
        DcJsonSerializer dcJser = getDcJser();
        // Rebuilding the model from the JSON string gives an object that only this call edits.
        DomainModelType dm = (DomainModelType)dcJser.deserializeFromString(domainModel, null);
        // 附加失败时只记录日志，仍返回原有的领域模型
        try {
            attachBizContent(dm, targetAppId);
        } catch (Exception e) {
            log.warn(e);
        }
        // Hiding runs on the serialized map after the biz-content types have been added, so those
        // types are checked too.
        Map<String, Object> map = dcJser.serializeToMap(dm, null);
        disableElementType(map);
        return SerializationUtils.toJsonString(map);
    }

    /**
     * 将未实现的控件类型设置为不可见
     */
    private void disableElementType(Map<String, Object> map) {
        // Expects Categories and each ElementTypes entry to be lists of maps, the shape this class
        // gets from serializeToMap.
        List<Map> categories = (List<Map>)map.get("Categories");
        for (Map category : categories) {
            List<Map> elementTypes = (List<Map>)category.get("ElementTypes");
            for (Map elementType : elementTypes) {
                String elId = (String)elementType.get("Id");
                if (CommonConstants.isNonImplElement(elId)) {
                    elementType.put("Visible", false);
                }
            }
        }
    }

    private DcJsonSerializer getDcJser() {
        // The serializer is bound to the domain-model entity types and to the current locale
        // string, and it is used for both directions in getNoCodeDomainModel.
        List<IDataEntityType> dts = DomainModelType.getDomainModelTypeEntityTypes();
        DcJsonSerializer jser = new DcJsonSerializer(dts);
        String locale = Lang.get().getLocale().toString();
        jser.getBinder().setLCId(locale);
        return jser;
    }

    /**
     * 添加业务内容分组，并增加关联目标应用内业务单据的控件类型
     */
    protected void attachBizContent(DomainModelType domainModelType, String targetAppId) {
        // 移除所有的业务内容分组
        domainModelType.getCategories().removeIf(c -> Category_Biz_Content_ID.equalsIgnoreCase(c.getId()));
        // If the general-content category or the sample inside it is missing, the method returns
        // after the removal, so the model ends up with no biz-content category.
        Optional<Category> first = domainModelType.getCategories().stream().filter(c -> CategoryGeneralContent.equalsIgnoreCase(c.getId())).findFirst();
        if (!first.isPresent()) {
            return;
        }
        Category genCategory = first.get();
        // 从通用内容分组里查找关联单据字段，以它为样本
        Optional<ElementType> mulRef = genCategory.getElementTypes().stream().filter(t -> NoCodeMulRefBillField.equalsIgnoreCase(t.getId())).findFirst();
        if (!mulRef.isPresent()) {
            return;
        }
        ElementType mulRefElementType = mulRef.get();
        // Seq 1 matches the list index at which the category is inserted.
        Category bizContentCategory = new Category();
        bizContentCategory.setId(Category_Biz_Content_ID);
        bizContentCategory.setName(new LocaleString(Category_Biz_Content_Name));
        bizContentCategory.setSeq(1);
        // 为目标应用内的单据创建关联控件类型
        this.createTheAppRefBillElementType(bizContentCategory.getElementTypes(), mulRefElementType, targetAppId);
        // Index 1 puts the category right after the first one; the list holds at least the
        // general-content category at this point, so the insert stays within bounds.
        domainModelType.getCategories().add(1, bizContentCategory);
    }

    private void createTheAppRefBillElementType(List<ElementType> elementTypes, ElementType mulRefElementType, String targetAppId) {
        if (StringUtils.isBlank(targetAppId)) {
            return;
        }
        // Each row of the data array carries a label, used as the display title, and a value, used
        // as the form id.
        JSONObject data = NcEntityTypeUtil.buildRefBillData(targetAppId);
        JSONArray dataRows = (JSONArray)data.get("data");
        for (Object dataRow : dataRows) {
            JSONObject formObj = (JSONObject)dataRow;
            String name = (String)formObj.get(LABEL);
            String value = (String)formObj.get(VALUE);
            // 人员和组织使用专门的控件类型
            if ("68bde9ca00000eac".equalsIgnoreCase(value) || "bos_user".equalsIgnoreCase(value)) {
                ElementType userElementType = this.createUserElementType(mulRefElementType);
                elementTypes.add(userElementType);
                continue;
            }
            if ("PKJP6FA0=V1".equalsIgnoreCase(value) || "bos_adminorg".equalsIgnoreCase(value)) {
                ElementType orgElementType = this.createOrgElementType(mulRefElementType);
                elementTypes.add(orgElementType);
                continue;
            }
            ElementType formElementType = this.createFormElementType(value, name, mulRefElementType);
            // Forms that do not exist yield null and are left out.
            if (formElementType == null) {
                continue;
            }
            elementTypes.add(formElementType);
        }
    }

    private ElementType createUserElementType(ElementType mulRefElementType) {
        // The clone's editor maps are new maps, so the defaults put below change only this element
        // type and not the sample.
        ThreeTuple<ElementType, Property, Property> tuple = this.cloneFromMulRefElementType(mulRefElementType);
        ElementType userElementType = tuple.item1;
        // The id and name are fixed, so the user type is the same whichever of the two matching
        // ids the row had.
        userElementType.setId("NoCodeMulRefBillField_bos_user");
        userElementType.setName(new LocaleString("人员"));
        Map<String, Object> accept = new HashMap<>(1);
        accept.put(COMPATIBLE_TYPE, "refbill");
        userElementType.setAccept(accept);

        Property billEntityIdExProperty = tuple.item2;
        Map<String, Object> billEntityIdExEditor = billEntityIdExProperty.getEditor();
        billEntityIdExEditor.put(DEFAULT, "bos_user");

        Property propsDisplayProperty = tuple.item3;
        Map<String, Object> propsDisplayEditor = propsDisplayProperty.getEditor();
        // Displayed properties for users are fixed rather than read from the form's columns as
        // createFormElementType does.
        propsDisplayEditor.put(DEFAULT, "name,number,gender,phone,email");
        return userElementType;
    }

    private ElementType createOrgElementType(ElementType mulRefElementType) {
        ThreeTuple<ElementType, Property, Property> tuple = this.cloneFromMulRefElementType(mulRefElementType);
        ElementType orgElementType = tuple.item1;
        // Same steps as createUserElementType, with the org form id and only name and number
        // displayed.
        orgElementType.setId("NoCodeMulRefBillField_bos_adminorg");
        orgElementType.setName(new LocaleString("组织"));
        Map<String, Object> accept = new HashMap<>(1);
        accept.put(COMPATIBLE_TYPE, "refbill");
        orgElementType.setAccept(accept);

        Property billEntityIdExProperty = tuple.item2;
        Map<String, Object> billEntityIdExEditor = billEntityIdExProperty.getEditor();
        billEntityIdExEditor.put(DEFAULT, "bos_adminorg");

        Property propsDisplayProperty = tuple.item3;
        Map<String, Object> propsDisplayEditor = propsDisplayProperty.getEditor();
        propsDisplayEditor.put(DEFAULT, "name,number");
        return orgElementType;
    }

    private ElementType createFormElementType(String formId, String title, ElementType mulRefElementType) {
        // A missing form returns null, which the caller skips.
        if(!NcEntityTypeUtil.isFormExist(formId)) {
            return null;
        }
        ThreeTuple<ElementType, Property, Property> tuple = this.cloneFromMulRefElementType(mulRefElementType);
        ElementType elementType = tuple.item1;
        // Example: form id abc gives the id NoCodeMulRefBillField_abc; the row label becomes the
        // name.
        elementType.setId("NoCodeMulRefBillField_" + formId);
        elementType.setName(new LocaleString(title));
        Map<String, Object> accept = new HashMap<>(1);
        accept.put(COMPATIBLE_TYPE, "refbill");
        elementType.setAccept(accept);

        Property billEntityIdExProperty = tuple.item2;
        Map<String, Object> billEntityIdExEditor = billEntityIdExProperty.getEditor();
        billEntityIdExEditor.put(DEFAULT, formId);

        List<ShowColumnInfo> showColumns = NcEntityTypeUtil.buildRefBillPropsData(formId);
        // With no column info, the PropsDisplay default copied from the sample stays in place.
        if (showColumns == null || showColumns.isEmpty()) {
            return elementType;
        }

        // 默认显示前5个可见列
        int cnt = 0;
        // Hidden columns are skipped and not counted. Example: columns a, b (hidden), c, d, e, f,
        // g give a,c,d,e,f, because the check after each append stops at the fifth id.
        StringBuilder sb = new StringBuilder();
        for (ShowColumnInfo showColumn : showColumns) {
            if (!showColumn.isVisible()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(showColumn.getId());
            if (++cnt >= 5) {
                break;
            }
        }
        // If every column is hidden the builder stays empty and the sample's default is kept.
        if (sb.length() > 0) {
            Property propsDisplayProperty = tuple.item3;
            Map<String, Object> propsDisplayEditor = propsDisplayProperty.getEditor();
            propsDisplayEditor.put(DEFAULT, sb.toString());
        }
        return elementType;
    }

    private ThreeTuple<ElementType, Property, Property> cloneFromMulRefElementType(ElementType mulRefElementType) {
        // Builds a new element type with the sample's base type, ap type and package; id, name and
        // accept are left for the caller to set.
        ElementType elementType = new ElementType();
        Property billEntityIdExProperty = null;
        Property propsDisplayProperty = null;
        elementType.setBaseType(mulRefElementType.getBaseType());
        elementType.setApType(mulRefElementType.getApType());
        elementType.setPackageName(mulRefElementType.getPackageName());
        // Each property is copied field by field. Editor, hide and action get new top-level maps
        // only when non-empty, and empty validator maps are dropped.
        for (Property property : mulRefElementType.getProperties()) {
            Property prop = new Property();
            prop.setName(property.getName());
            prop.setPropertyName(property.getPropertyName());
            prop.setGroupId(property.getGroupId());
            prop.setGroupSubSeq(property.getGroupSubSeq());
            prop.setGroup(property.getGroup());
            Map<String, Object> editor = property.getEditor();
            if (editor != null && !editor.isEmpty()) {
                prop.setEditor(new HashMap<>(editor));
            }
            prop.setDescription(property.getDescription());
            Map<String, Object> hide = property.getHide();
            if (hide != null && !hide.isEmpty()) {
                prop.setHide(new HashMap<>(hide));
            }
            Map<String, Object> action = property.getAction();
            if (action != null && !action.isEmpty()) {
                prop.setAction(new HashMap<>(action));
            }
            List<Map<String, Object>> validators = property.getValidators();
            if (validators != null && !validators.isEmpty()) {
                List<Map<String, Object>> target = new ArrayList<>(validators.size());
                for (Map<String, Object> validator : validators) {
                    if (validator.isEmpty()) {
                        continue;
                    }
                    target.add(new HashMap(validator));
                }
                prop.setValidators(target);
            }
            prop.setSeq(property.getSeq());
            prop.setReadOnly(property.isReadOnly());
            prop.setTag(property.getTag());

            // These matches are returned so callers can set their defaults. If several properties
            // share a name the last one wins, and if none matches, that tuple slot holds null.
            if (BillEntityIdEx.equalsIgnoreCase(prop.getPropertyName())) {
                billEntityIdExProperty = prop;
            }
            if (PropsDisplay.equalsIgnoreCase(prop.getPropertyName())) {
                propsDisplayProperty = prop;
            }
            elementType.getProperties().add(prop);
        }
        // item1 is the element type, item2 the BillEntityIdEx property and item3 the PropsDisplay
        // property.
        return new ThreeTuple<>(elementType, billEntityIdExProperty, propsDisplayProperty);
    }
}
