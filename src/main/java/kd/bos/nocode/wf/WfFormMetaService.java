/*
 * Creates a disabled, temporary no-code form model and then adds fields to it from a list of
 * descriptor maps. createForm first creates the model with a generated id, and only on success
 * adds the fields to the form named by the save result. Failures at either step surface as a
 * RestApiException.
 */
package kd.bos.nocode.wf;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDecimalField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextField;
import kd.bos.nocode.ext.metadata.form.control.NoCodeDateFieldAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeFieldAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeTextFieldAp;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.sys.SysFormMetaServiceImpl;
import kd.bos.nocode.utils.FormMetaUtil;

/**
 * 流程表单相关的服务
 *
 */
public class WfFormMetaService extends SysFormMetaServiceImpl.FormMetaServiceSaveImpl {

    public String createForm(String appId, List<Map<String, String>> responseParams) {
        Map<String, Object> parameters = new HashMap<>(16);
        parameters.put("bizappid", appId);
        // "enabled" is false, so the new model is created in a disabled state.
        parameters.put("name", "nocode_流程临时表单");
        // The generated id is both stored in the parameters and returned by createForm, while the
        // field step below uses the number from the save result.
        String id = FormMetaUtil.genIdUrlFriendly();
        parameters.put("id", id);
        parameters.put("modelType", "NoCodeModel");
        parameters.put("enabled", false);
        RestApiSaveItemData saveItemData = new RestApiSaveItemData();
        super.createModel(parameters, saveItemData);
        // On success the descriptors are applied, and the caller receives the generated id rather
        // than the form number; on failure the whole save result is serialized into the exception
        // message.
        if (saveItemData.isBillStatus()) {
            //添加字段
            String formId = saveItemData.getNumber();
            addFieldItem(formId, responseParams);
            return id;
        } else {
            throw new RestApiException(SerializationUtils.toJsonString(saveItemData));
        }
    }

    private void addFieldItem(String formId, List<Map<String, String>> responseParams) {
        // LinkedHashMap keeps the descriptor order, so the fields are passed to the designer in
        // the same order as responseParams.
        Map<Field<?>, FieldAp> field2FieldAp = new LinkedHashMap<>(responseParams.size());
        for (Map<String, String> field : responseParams) {
            addField(field2FieldAp, field);
        }
        // A non-empty return value is treated as a failure and thrown; an empty or null value
        // means the fields were added.
        String errMsg = new NoCodeDesignerData().addFields2RootPrepend(formId, field2FieldAp);
        if (StringUtils.isNotEmpty(errMsg)) {
            throw new RestApiException(errMsg);
        }
    }

    private void addField(Map<Field<?>, FieldAp> field2FieldAp, Map<String, String> field) {
        // Each descriptor maps "name" to the field key, "fieldName" to the display name and
        // "fieldType" to one of text, number or date, matched without regard to case.
        String number = field.get("name");
        String name = field.get("fieldName");
        // 字段类型 text, number,date
        String type = field.get("fieldType");
        String id = Uuid16.create().toString();
        Field<?> commonField;
        FieldAp fieldAp;
        // fieldType must be present, because it is dereferenced directly; any other value ends in
        // the exception thrown in the last branch.
        if (type.equalsIgnoreCase("text")) {
            NoCodeTextField textField = new NoCodeTextField();
            textField.setMaxLength(2000);
            commonField = textField;
            fieldAp = new NoCodeTextFieldAp();
        } else if (type.equalsIgnoreCase("number")) {
            commonField = new NoCodeDecimalField();
            fieldAp = new NoCodeFieldAp();
        } else if (type.equalsIgnoreCase("date")) {
            // A date field takes its format type from "formatType", which is "0" when the
            // descriptor omits that key.
            String formatType = field.getOrDefault("formatType", "0");
            NoCodeDateField noCodeDateField = new NoCodeDateField();
            noCodeDateField.setFormatType(formatType);
            commonField = noCodeDateField;
            fieldAp = new NoCodeDateFieldAp();
        } else {
            throw new RestApiException(ResManager.loadKDString("无效的字段类型：%s",
                    "ExcelCreateFormSaveApiServiceImpl_0", "BOS_NOCODE", type));
        }
        // The field and its appearance share one fresh id, and setFieldId binds the appearance to
        // the field; key and name are copied to both.
        commonField.setId(id);
        commonField.setKey(number);
        commonField.setName(new LocaleString(name));
        fieldAp.setId(id);
        fieldAp.setFieldId(id);
        fieldAp.setField(commonField);
        fieldAp.setKey(number);
        fieldAp.setName(new LocaleString(name));
        field2FieldAp.put(commonField, fieldAp);
    }
}
