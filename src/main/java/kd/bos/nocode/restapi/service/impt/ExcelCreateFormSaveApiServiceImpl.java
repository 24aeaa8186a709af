/*
 * Turns a sheet's column layout into form fields for the Excel import. For each request item it
 * either creates a new form through the system form metadata service and prepends the fields, or,
 * when a formId is given, rewrites that form's fields and clears the import caches for that file.
 * addField converts each field map into a paired field object and layout control, kept in request
 * order. Results are gathered per item and wrapped with the elapsed time, while designer errors
 * surface as RestApiException and stop the remaining items.
 */
package kd.bos.nocode.restapi.service.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDecimalField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeImageUploadField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeImportFieldEnum;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeMulRefBillField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeSelectItemField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextAreaField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextField;
import kd.bos.nocode.ext.metadata.form.control.NoCodeDateFieldAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeFieldAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeImageUploadFieldAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeSelectItemFieldAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeTextAreaAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeTextFieldAp;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.customimport.CustomImportHelper;
import kd.bos.nocode.restapi.service.sys.SysFormMetaServiceImpl;

/**
 * 无代码Excel导入创建表单接口
 *
 */
public class ExcelCreateFormSaveApiServiceImpl implements SaveRestApiService {

    private static final Log logger = LogFactory.getLog(ExcelCreateFormSaveApiServiceImpl.class);

    /**
     * Field count above which new text fields get length caps: with 17 fields each text field is
     * capped at 100 characters and each text area at 400, while with 16 or fewer addField sets no
     * cap.
     */
    private static final int FIELD_COUNT_NORMAL_LEVEL = 16;

    private static final int TEXT_LENGTH = 100;

    private static final int TEXTAREA_LENGTH = 400;

    /**
     * Matched with find(), so it may occur anywhere in the request path rather than having to
     * match the whole path.
     */
    private static final String REGEX = "/excel/create/save?";


    @Override
    public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
        // 开始时间（毫秒）
        long startTime = System.currentTimeMillis();
        List<RestApiSaveItemData> saveItemDataList = new ArrayList<>(10);

        // 遍历每一个保存项
        for (Map<String, Object> item : param.getDataList()) {
            RestApiSaveItemData saveItemData = new RestApiSaveItemData();
            // fileUrl, sheetName, row and col must be present, since toString() and parseInt on a
            // missing value throw. Going through String.valueOf lets row and col arrive as numbers
            // or numeric strings.
            String appId = (String) item.get("appId");
            String formId = (String) item.getOrDefault("formId", "");
            List<Map<String, Object>> fields = (List<Map<String, Object>>) item.get("fields");
            String url = item.get("fileUrl").toString();
            String sheetName = item.get("sheetName").toString();
            int row = Integer.parseInt(String.valueOf(item.get("row")));
            int col = Integer.parseInt(String.valueOf(item.get("col")));
            String formName = (String) item.get("name");
            // Written into the request item itself before param is handed to the form service
            // below.
            item.put("enabled", Boolean.FALSE);
            // Reset for every item, so each form is created under that item's own app.
            param.setAppNumber(appId);
            String formNumber = formId;
            boolean isUpdate = false;
            // A missing formId becomes "" through getOrDefault, so both absent and empty ids take
            // the create path.
            if (StringUtils.isEmpty(formId)) {
                RestApiServiceData<RestApiSaveResult> formCreateResult = new SysFormMetaServiceImpl.FormMetaServiceSaveImpl().execute(param);
                if (!formCreateResult.isStatus()) {
                    // Returning here drops the results of items already handled in this loop,
                    // although their forms were already saved.
                    return formCreateResult;
                }
                // The new form's number, taken from the first result entry, becomes the identifier
                // for adding fields and for the reply.
                formNumber = formCreateResult.getResponse().getData().getResult().get(0).getNumber();
                // 添加字段
                addFieldItem(formNumber, fields);
            } else {
                updateFieldItem(formNumber, fields, url, row, col, sheetName, formName);
                isUpdate = true;
            }
            saveItemData.setId(formNumber);
            saveItemData.setNumber(formNumber);
            // Every item reaching this point is marked successful, because failures leave through
            // an exception or the early return above.
            saveItemData.setBillStatus(true);
            saveItemData.setType(isUpdate ? "Update" : "Add");
            saveItemDataList.add(saveItemData);
        }
        return getSaveResultData(saveItemDataList, startTime);
    }

    private void addFieldItem(String formId, List<Map<String, Object>> fields) {
        // Insertion order keeps the fields in the order the request lists them.
        Map<Field<?>, FieldAp> field2FieldAp = new LinkedHashMap<>(fields.size());
        for (Map<String, Object> field : fields) {
            addField(field2FieldAp, field, fields.size());
        }
        // 添加字段并返回错误信息
        String errMsg = new NoCodeDesignerData().addFields2RootPrepend(formId, field2FieldAp);
        if (StringUtils.isNotEmpty(errMsg)) {
            // 表单保存失败
            throw new RestApiException(errMsg);
        }
    }

    private void updateFieldItem(String formNumber, List<Map<String, Object>> fields, String url, int row, int col, String sheetName, String formName) {
        // Built the same way as in addFieldItem, but the designer updates the existing form and
        // its name instead of prepending to the root.
        Map<Field<?>, FieldAp> field2FieldAp = new LinkedHashMap<>(fields.size());
        for (Map<String, Object> field : fields) {
            addField(field2FieldAp, field, fields.size());
        }
        // 更新字段并返回错误信息
        String errMsg = new NoCodeDesignerData().updateFieldItem(formNumber, field2FieldAp, formName);
        // 删除表单配置及Sheet预览缓存
        CustomImportHelper.getCache().remove(url + "nocode_customimport_form_config_by_" + formNumber);
        // The request's 1-based row and col become 0-based in the preview key, so row 3, col 1
        // gives "_row_2_col_0". This removal and the config removal above run before the error
        // check, so both cache entries are dropped even when the update fails.
        CustomImportHelper.getCache().remove(url + "_nocode_preview_data_" + sheetName + "_row_" + (row - 1) +
                "_col_" + (col - 1));
        if (StringUtils.isNotEmpty(errMsg)) {
            // 表单保存失败
            throw new RestApiException(errMsg);
        }
    }

    private RestApiServiceData<RestApiSaveResult> getSaveResultData(List<RestApiSaveItemData> saveItemDataList, long startTime) {
        RestApiSaveResult result = new RestApiSaveResult(saveItemDataList);
        RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
        response.setData(result);
        long endTime = System.currentTimeMillis();
        // allMatch is true for an empty list, so a request with no items still reports success
        // with no entries.
        boolean allMatch = saveItemDataList.stream().allMatch(RestApiSaveItemData::isBillStatus);
        if (allMatch) {
            return RestApiServiceData.ofTrue(response, endTime - startTime);
        }
        return RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(), "操作失败", response, endTime - startTime);
    }

    /**
     * Chooses the field class by comparing the type case-insensitively with each
     * NoCodeImportFieldEnum type, then applies the shared id, key and name. fieldCount is the
     * total number of fields in the request, not the position of this field.
     */
    private void addField(Map<Field<?>, FieldAp> field2FieldAp, Map<String, Object> field, int fieldCount) {
        String number = (String) field.get("number");
        String name = (String) field.get("name");
        String type = (String) field.get("type");
        String id = (String) field.get("id");
        boolean tooMuchFieldFlag = fieldCount > FIELD_COUNT_NORMAL_LEVEL;
        Field<?> fieldObj;
        FieldAp fieldAp;
        if (type.equalsIgnoreCase(NoCodeImportFieldEnum.NoCodeTextField.getType())) {
            fieldObj = new NoCodeTextField();
            if (tooMuchFieldFlag) {
                // 文本字段字数长度限制
                ((NoCodeTextField) fieldObj).setMaxLength(TEXT_LENGTH);
            }
            fieldAp = new NoCodeTextFieldAp();
        } else if (type.equalsIgnoreCase(NoCodeImportFieldEnum.NoCodeTextAreaField.getType())) {
            fieldObj = new NoCodeTextAreaField();
            if (tooMuchFieldFlag) {
                // 多文本字段长度限制
                ((NoCodeTextAreaField) fieldObj).setMaxLength(TEXTAREA_LENGTH);
            }
            fieldAp = new NoCodeTextAreaAp();
        } else if (type.equalsIgnoreCase(NoCodeImportFieldEnum.NoCodeSelectItemField.getType())) {
            // The cast needs an Integer when the key is present, so a value sent as a string
            // throws ClassCastException. The same holds for multi below.
            int selectItemType = (int) field.getOrDefault("selectItemType", 0);
            String split = (String) field.getOrDefault("split", "");
            NoCodeSelectItemField selectItemField = new NoCodeSelectItemField();
            selectItemField.setSelectItemType(selectItemType);
            selectItemField.setDelimiter(split);
            fieldObj = selectItemField;
            fieldAp = new NoCodeSelectItemFieldAp();
        } else if (type.equalsIgnoreCase(NoCodeImportFieldEnum.NoCodeImageUploadField.getType())) {
            fieldObj = new NoCodeImageUploadField();
            fieldAp = new NoCodeImageUploadFieldAp();
        } else if (type.equalsIgnoreCase(NoCodeImportFieldEnum.NoCodeMulRefBillField.getType())) {
            int multi = (int) field.getOrDefault("multi", 0);
            String split = (String) field.getOrDefault("split", "");
            String billEntityIdEx = (String) field.getOrDefault("billEntityIdEx", "");
            String propsDisplay = (String) field.getOrDefault("propsDisplay", "");
            NoCodeMulRefBillField noCodeMulRefBillField = new NoCodeMulRefBillField();
            noCodeMulRefBillField.setBillEntityIdEx(billEntityIdEx);
            noCodeMulRefBillField.setPropsDisplay(propsDisplay);
            noCodeMulRefBillField.setDelimiter(split);
            noCodeMulRefBillField.setMulti(multi);
            fieldObj = noCodeMulRefBillField;
            fieldAp = new NoCodeFieldAp();
        } else if (type.equalsIgnoreCase(NoCodeImportFieldEnum.NoCodeDecimalField.getType())) {
            fieldObj = new NoCodeDecimalField();
            fieldAp = new NoCodeFieldAp();
        } else if (type.equalsIgnoreCase(NoCodeImportFieldEnum.NoCodeDateField.getType())) {
            // Defaults to format type "1" when the request gives none.
            String formatType = (String) field.getOrDefault("formatType", "1");
            NoCodeDateField noCodeDateField = new NoCodeDateField();
            noCodeDateField.setFormatType(formatType);
            fieldObj = noCodeDateField;
            fieldAp = new NoCodeDateFieldAp();
        } else {
            // Any type outside the listed ones aborts the whole request, with the type named in
            // the localized message.
            throw new RestApiException(ResManager.loadKDString("无效的字段类型：%s", "ExcelCreateFormSaveApiServiceImpl_0", "BOS_NOCODE", type));
        }
        // One id is shared by the field and its control, and setFieldId ties the control to the
        // field. The request's number becomes the key of both.
        fieldObj.setId(id);
        fieldObj.setKey(number);
        fieldObj.setName(new LocaleString(name));
        fieldAp.setId(id);
        fieldAp.setFieldId(id);
        fieldAp.setField(fieldObj);
        fieldAp.setKey(number);
        fieldAp.setName(new LocaleString(name));
        field2FieldAp.put(fieldObj, fieldAp);
    }

    /**
     * Compiled once and shared by every match call.
     */
    private static final Pattern PATTERN = Pattern.compile(REGEX);

    @Override
    public boolean match(String path) {
        return PATTERN.matcher(path).find();
    }

}
