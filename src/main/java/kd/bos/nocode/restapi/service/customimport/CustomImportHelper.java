/*
 * Prepares, validates and saves a custom spreadsheet import into a no-code form, and builds an
 * error workbook for the rows the save rejects. buildImportPreviewData first merges field metadata
 * into the caller's column config. That metadata comes from the cache or is built fresh; the merge
 * runs through completeConfig and resetConfig. It then rejects reference fields that have no match
 * property. When update conditions are given, it queries existing records and tags each row as
 * replace or new, and then validates every mapped cell. convertDataToDynamicObject turns validated
 * rows into entity objects using the refBillId and selectValue that validation stored on cells;
 * saveData saves them, and buildErrorReport writes the failed rows to a streamed workbook uploaded
 * to the temp file cache. A shared distributed cache holds the per-form field config for an hour,
 * plus the temp file path and preview data keyed by url; clearCache removes these entries.
 */
package kd.bos.nocode.restapi.service.customimport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreateDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreatorField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeImageUploadField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifierField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifyDateField;
import kd.bos.nocode.ext.metadata.form.control.NoCodeImageUploadFieldAp;
import kd.bos.nocode.ext.property.NoCodeCreatorProp;
import kd.bos.nocode.ext.property.NoCodeDecimalProp;
import kd.bos.nocode.ext.property.NoCodeGraphicDisplayProp;
import kd.bos.nocode.ext.property.NoCodeModifierProp;
import kd.bos.nocode.ext.property.NoCodeMulComboProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRichTextProp;
import kd.bos.nocode.ext.util.DateTimeUtils;
import kd.bos.nocode.metadata.IDateFormatSupport;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.api.result.customimportresult.RestApiPropertyConfigResult;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvCellInfo;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvDataInfo;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvRowInfo;
import kd.bos.nocode.restapi.service.customimport.mapping.CellMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.ExcelRowMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.PictureInformation;
import kd.bos.nocode.restapi.service.util.NoCodeOperationServiceHelper;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.nocode.utils.URLCodecUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

@SuppressWarnings(value = {"unchecked", "null"})
public class CustomImportHelper {

    private static final Log log = LogFactory.getLog(CustomImportHelper.class);

    // Key of the preview map that holds the header row; the list under it is read at index 0 only.
    private static final String EXCEL_HEAD = "importHead";

    // Key of the preview map that holds the data rows, in the same order as the objects later
    // passed to saveData.
    private static final String EXCEL_ROW = "importRows";

    // Cell-map key of the extra tag column; buildCellErrMsg writes into it, so every row must have
    // this entry before validation runs.
    private static final String ROW_TAG = "rowTag";

    // Config key whose value is the field type string (refbill, user, org, combo, date, number,
    // image, text, and so on); callers call toString on it, so every config entry must carry it.
    private static final String FIELDTYPE = "fieldType";

    // Cache key infix for the serialized field config; buildRestApiPropertyConfigResults stores it
    // under url + this + formId.
    public static final String FORM_CONFIG = "nocode_customimport_form_config_by_";

    // Prefix of the cache key that holds the local temp file path for a url; clearCache deletes
    // both the file and the entry.
    private static final String TEMP_LOCAL_DIR = "CUSTOM_IMPORT_TEMPFILE_PATH:";

    // Infix of preview-data cache keys shaped url + this + sheetName + "_row_" + r + "_col_" + c,
    // as clearCache removes them.
    public static final String PREVIEW_DATA = "_nocode_preview_data_";

    // Upper bound on the uploaded file name length; upload shortens longer names and keeps the
    // extension.
    private static final int MAX_FILE_NAME_LENGTH = 50;

    // Bytes per megabyte (1024 × 1024), used to turn the image size limit in MB into bytes.
    public static final int FILE_FACTOR = 1048576;

    // Static distributed cache in region NOCODE_CUSTOM_IMPORT, shared by all imports of all forms,
    // so its keys carry url and formId to stay apart.
    private static DistributeSessionlessCache cache =
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("NOCODE_CUSTOM_IMPORT", new DistributeCacheHAPolicy(true, true));

    // Exposes the shared cache so other import code reads and writes the same keys.
    public static DistributeSessionlessCache getCache() {
        return cache;
    }

    // Throwing blocks reflective instantiation of this static-only helper.
    private CustomImportHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 是否是关联表单
     *
     * @param fieldType
     * @return
     */
    public static boolean isRefBill(String fieldType) {
        // Reference types are compared ignoring case; refbill, user and org are all resolved by
        // looking up records of another entity through a match property.
        return "refbill".equalsIgnoreCase(fieldType) || "user".equalsIgnoreCase(fieldType)
                || "org".equalsIgnoreCase(fieldType);
    }

    // Maps lowercase image extensions to the codes listed by the upload field's allowed-type
    // setting; checkImage tests them with a contains check on that setting.
    private static HashMap<String, String> imageTypeMapping = new HashMap<>();

    static {
        imageTypeMapping.put("jpg", "0");
        imageTypeMapping.put("jpeg", "1");
        imageTypeMapping.put("png", "2");
        imageTypeMapping.put("gif", "3");
    }

    /**
     * 构造预览数据
     * @param previewData
     * @param isUpdate
     * @param updateConds
     * @param config
     * @return
     */
    @SuppressWarnings("rawtypes")
    public static Map<String, List<ExcelRowMappingInformation>> buildImportPreviewData(String formId, String url, Map<String, List<ExcelRowMappingInformation>> previewData,
        boolean isUpdate, List<String> updateConds, Map<String, Map<String, Object>> config) {
        //补全配置信息
        completeConfig(formId, url, config, previewData);
        //配置信息检查
        checkConfig(config);
        // Holds the tag column seq of the last row processed and is reused for the header's tag
        // cell; it stays 0 when there are no rows.
        int size = 0;
        // 如果是更新则校验是否根据更新条件获取的数据
        if (isUpdate && CollectionUtil.isNotEmpty(updateConds)) {
            // 创建过滤器
            final QFilter qFilter = createQFilter(updateConds, config, previewData, formId);
            // 根据过滤器，查询出数据库中已存在的数据
            DynamicObject[] alreadyExistBillData =
                BusinessDataServiceHelper.load(formId, "id," + String.join(",", updateConds), new QFilter[] {qFilter});
            // 获取已存在数据的更新条件值与单据id的映射
            Map<String, String> rowUpdateBasisMap = getRowUpdateBasis(formId, updateConds, config, alreadyExistBillData);
            // 根据已经存在的数据比较导入的数据，已存在则替换，否则新增
            for (ExcelRowMappingInformation rowMappingInformation : previewData.get(EXCEL_ROW)) {
                // Cells are keyed by seq string, the same seq the config carries for each field.
                Map<String, CellMappingInformation> cellInfos = rowMappingInformation.getCellInfos();
                StringBuilder curValue = new StringBuilder();
                // 获取该行的“更新条件”的数据（与导入数据的顺序保持一致）
                for (String updateCond : updateConds) {
                    // Concatenates the update-condition cells in updateConds order with no
                    // separator, the same way getRowUpdateBasis builds keys from stored records;
                    // for example, conditions name and code with cells "A" and "12" give the key
                    // "A12".
                    curValue.append(cellInfos.get(config.get(updateCond).get("seq").toString()).getCellValue());
                }
                // 计算标签列的序号
                size = getTagValue(cellInfos);
                // 如果存在则替换
                if (rowUpdateBasisMap.containsKey(curValue.toString())) {
                    // Matched rows take the stored record's id, so convertDataToDynamicObject
                    // loads and overwrites that record instead of creating one.
                    cellInfos.put(ROW_TAG, new CellMappingInformation(String.valueOf(size), "替换"));
                    rowMappingInformation.setBillId(rowUpdateBasisMap.get(curValue.toString()));
                } else {
                    // 如果不存在则新增
                    cellInfos.put(ROW_TAG, new CellMappingInformation(String.valueOf(size), "新增"));
                }
            }
        } else {
            // 批量新增时对全部导入数据标记为新增
            for (ExcelRowMappingInformation rowMappingInformation : previewData.get(EXCEL_ROW)) {
                Map<String, CellMappingInformation> cellInfors = rowMappingInformation.getCellInfos();
                size = getTagValue(cellInfors);
                cellInfors.put(ROW_TAG, new CellMappingInformation(String.valueOf(size), "新增"));
            }
        }
        // The header gets a tag cell too, so the error report has a caption for the tag column.
        Map<String, CellMappingInformation> headCellInfors = previewData.get(EXCEL_HEAD).get(0).getCellInfos();
        headCellInfors.put(ROW_TAG, new CellMappingInformation(String.valueOf(size), "标签"));
        //校验预览数据正确性
        checkPreviewData(config, previewData.get(EXCEL_ROW), formId);
        return previewData;
    }

    // Picks the seq for the tag column, one past the highest cell seq. It keeps a running maximum,
    // starting at 1, and counts the cells whose seq equals the running maximum when they are
    // visited. It returns the maximum plus that count, and the count is at least 1. For seqs 1,2,3
    // in that order only the first cell matches, so the result is 3+1=4. For seqs 1,1,2 two cells
    // match, so the result is 2+2=4. The result depends on iteration order, and a non-numeric seq
    // throws NumberFormatException.
    private static int getTagValue(Map<String, CellMappingInformation> cellInfors) {
        int value = 1;
        int count = 0;
        for (CellMappingInformation info : cellInfors.values()) {
            int current = Integer.parseInt(info.getSeq());
            if (current == value) {
                count++;
            }
            value = Math.max(value, current);
        }
        if (count == 0) {
            count++;
        }
        return value + count;
    }

    /**
     * 补全配置信息
     *
     * @param config
     * @param previewData
     */
    private static void completeConfig(String formId, String url, Map<String, Map<String, Object>> config,
        Map<String, List<ExcelRowMappingInformation>> previewData) {
        // 获取单据配置信息
        String cacheFormConfigStr = (String)cache.get(url + FORM_CONFIG + formId);
        // Uses the cached field config when present; otherwise builds it from metadata, which also
        // caches it for an hour.
        List<RestApiPropertyConfigResult> perPropConfig;
        if (cacheFormConfigStr != null) {
            perPropConfig = SerializationUtils.fromJsonStringToList(cacheFormConfigStr, RestApiPropertyConfigResult.class);
        } else {
            perPropConfig = buildRestApiPropertyConfigResults(formId, url);
        }
        // Only the first header row is rebuilt; its cells get the field id and field name that
        // each maps to.
        ExcelRowMappingInformation excelHead = previewData.get(EXCEL_HEAD).get(0);
        // 根据单据配置信息update导入配置信息
        resetConfig(config, perPropConfig);
        // Any failure, including one from BeanUtils reflection, is only logged at debug level; the
        // header keeps its old map because setCellInfos is the last step.
        try {
            Map<String, CellMappingInformation> cellInfors = excelHead.getCellInfos();
            // seq+billfieldid拼接,如果只以seq做key则会丢失一部分数据,因为key值会被覆盖导致
            Map<String, CellMappingInformation> cellInfoCopy = new HashMap<>();
            // For each header cell, every config entry with the same seq is attached. If the cell
            // has no field id yet, the first match updates the cell in place under its original
            // key; further matches become copies keyed by original key plus field id. For example,
            // column "3" mapped to fields a and b gives keys "3" and "3b". Cells that match no
            // entry are dropped.
            for (Map.Entry<String, CellMappingInformation> map : cellInfors.entrySet()) {
                CellMappingInformation cellInfo = map.getValue();
                String seq = cellInfo.getSeq();
                for (String billFieldId : config.keySet()) {
                    Map<String, Object> fieldMatchConfig = config.get(billFieldId);
                    // The seq is compared with equals against the config object, so a config seq
                    // matches only when it is a String equal to the cell's seq.
                    if (seq.equals(fieldMatchConfig.get("seq"))) {
                        boolean dataAutoOptions = isDataAutoOptions(fieldMatchConfig);
                        cellInfo.setDataAutoOptions(dataAutoOptions);
                        if (null != cellInfo.getBillFieldId()) {
                            CellMappingInformation information = new CellMappingInformation();
                            BeanUtils.copyProperties(information, cellInfo);
                            information.setCellValue(fieldMatchConfig.get("fieldName").toString());
                            information.setBillFieldId(billFieldId);
                            cellInfoCopy.put(map.getKey() + billFieldId, information);
                        } else {
                            cellInfo.setCellValue(fieldMatchConfig.get("fieldName").toString());
                            cellInfo.setBillFieldId(billFieldId);
                            cellInfoCopy.put(map.getKey(), cellInfo);
                        }
                    }
                }
            }
            // The rebuilt map replaces the header cells; convertDataToDynamicObject later reads
            // field ids from it by seq.
            excelHead.setCellInfos(cellInfoCopy);
        } catch (Exception e) {
            log.debug("completeConfig error:",e);
        }
    }

    // For each field id the config already contains, copies the metadata name, field type and
    // formatType into the config entry; fields not in the config are ignored, and formatType is
    // null when the metadata config has none.
    public static void resetConfig(Map<String, Map<String, Object>> config,
        List<RestApiPropertyConfigResult> perpropConfig) {
        for (RestApiPropertyConfigResult restApiPropertyConfigResult : perpropConfig) {
            String fieldId = restApiPropertyConfigResult.getId();
            // 将缓存中的字段类型赋值给模板信息
            if (config.containsKey(fieldId)) {
                config.get(fieldId).put("fieldName", restApiPropertyConfigResult.getName());
                config.get(fieldId).put(FIELDTYPE, restApiPropertyConfigResult.getFieldType());
                config.get(fieldId).put("formatType", restApiPropertyConfigResult.getConfig().get("formatType"));
            }
        }
    }

    /**
     * 根据formId构建各个字段的配置信息
     *
     * @param formId
     * @param url
     * @return List<RestApiPropertyConfigResult>
     */
    public static List<RestApiPropertyConfigResult> buildRestApiPropertyConfigResults(String formId, String url) {
        // Only the form's direct fields are read; entry (sub-table) properties are skipped, so
        // they never reach the config.
        Map<String, IDataEntityProperty> directFields = ListConfigUtils.getDirectFields(formId);
        List<RestApiPropertyConfigResult> perpropConfig = new LinkedList<>();
        for (IDataEntityProperty prop : directFields.values()) {
            // 暂不支持处理子表
            if (prop instanceof EntryProp) {
                continue;
            }
            LocaleString name = prop.getDisplayName();
            String id = prop.getName();
            String dataType = getDataType(prop);
            RestApiPropertyConfigResult restApiPropertyConfigResult = new RestApiPropertyConfigResult();

            restApiPropertyConfigResult.setId(id);
            // The display name is stored as the LocaleString's string form.
            restApiPropertyConfigResult.setName(name.toString());
            restApiPropertyConfigResult.setFieldType(dataType);
            Map<String, Object> config = new HashMap<>();
            // isMulti defaults to false and becomes true for multi-select combos and for
            // multi-select reference fields.
            config.put("isMulti", false);
            // Reference fields also publish the referenced entity's display columns as id/name
            // pairs, plus their showType custom property.
            if (prop instanceof NoCodeRefBillProp || prop instanceof NoCodeMulRefBillProp) {
                List<Map<String, String>> fieldItems = getFieldItems(prop);
                config.put("fieldItems", fieldItems.toArray());
                Object showType = ((DynamicProperty)prop).getCustomProperty("showType");
                config.put("showType", showType);
            }
            if (prop instanceof NoCodeMulComboProp || (prop instanceof NoCodeMulRefBillProp
                && ((NoCodeMulRefBillProp)prop).isMultiSelect())) {
                config.put("isMulti", true);
            }
            // 日期类型需要取日期格式类型
            if (prop instanceof IDateFormatSupport) {
                // Date-capable properties publish formatType; resetConfig copies it into the
                // import config and checkDateFormat uses it to reformat cells.
                config.put("formatType", ((IDateFormatSupport)prop).getFormatType());
            }
            restApiPropertyConfigResult.setConfig(config);
            perpropConfig.add(restApiPropertyConfigResult);
        }
        // Caches the JSON under url + FORM_CONFIG + formId for one hour so completeConfig can
        // reuse it.
        cache.put(url + FORM_CONFIG + formId, SerializationUtils.toJsonString(perpropConfig), 1, TimeUnit.HOURS);
        return perpropConfig;
    }

    // Starts from the type that NcEntityTypeUtil reports. Combo types keep only the text before
    // the first hyphen, so "a-b" becomes "a". Rich text and graphic display properties get fixed
    // names, and the later check wins if both apply.
    public static String getDataType(IDataEntityProperty dateEntityProp) {
        String dataType = NcEntityTypeUtil.getDataType(dateEntityProp);
        if (dateEntityProp instanceof ComboProp) {
            dataType = dataType.split("-")[0];
        }
        if (dateEntityProp instanceof NoCodeRichTextProp) {
            dataType = "richText";
        }
        if (dateEntityProp instanceof NoCodeGraphicDisplayProp) {
            dataType = "graphicDisplay";
        }
        return dataType;
    }

    // Builds an ordered list of id/caption maps from the show columns of the entity that the
    // reference field points to.
    private static List<Map<String, String>> getFieldItems(IDataEntityProperty prop) {
        List<Map<String, String>> fieldItems = new LinkedList<>();
        List<ShowColumnInfo> showColumns = NcEntityTypeUtil
            .getShowColumns(((INoCodeRefBillProp)prop).getBillEntityNumber(), null);
        for (ShowColumnInfo showColumn : showColumns) {
            Map<String, String> fieldItem = new LinkedHashMap<>();
            String id = showColumn.getId();
            String name = showColumn.getCaption();
            fieldItem.put("id", id);
            fieldItem.put("name", name);
            fieldItems.add(fieldItem);
        }
        return fieldItems;
    }

    // Fails the whole preview with a business exception that names the field when a reference
    // field has a blank billMatchCond.
    public static void checkConfig(Map<String, Map<String, Object>> config) {
        for (Map<String, Object> fieldMatchConfig : config.values()) {
            String fieldType = fieldMatchConfig.get(FIELDTYPE).toString();
            if (isRefBill(fieldType) && StringUtils.isBlank(fieldMatchConfig.get("billMatchCond"))) {
                throw new KDBizException(fieldMatchConfig.get("fieldName") + "未配置匹配内容。");
            }
        }
    }

    /**
     * 创造过滤器
     *
     * @param updateConds
     * @param config
     * @param previewData
     * @return
     */
    private static QFilter createQFilter(List<String> updateConds, Map<String, Map<String, Object>> config,
        Map<String, List<ExcelRowMappingInformation>> previewData, String formId) {
        // Builds one clause per update condition found in config, over that column's distinct
        // values across all rows, and ANDs the clauses together. Conditions missing from config
        // are skipped, and the result stays null when none apply.
        QFilter qFilter = null;
        for (String updateCond : updateConds) {
            if (config.containsKey(updateCond)) {
                Map<String, Object> fieldMatchConfig = config.get(updateCond);
                String seq = fieldMatchConfig.get("seq").toString();
                List<ExcelRowMappingInformation> rowLists = previewData.get(EXCEL_ROW);
                Set<String> fieldValues = new HashSet<>(rowLists.size());
                for (ExcelRowMappingInformation rowMappingInformation : rowLists) {
                    Map<String, CellMappingInformation> cellInfors = rowMappingInformation.getCellInfos();
                    fieldValues.add(cellInfors.get(seq).getCellValue());
                }
                qFilter = getFilter(qFilter, fieldMatchConfig, formId, updateCond, fieldValues);
            }
        }
        return qFilter;
    }

    // Works like createQFilter but over CSV rows, where the config seq is parsed and used as a
    // list index into each row's cells rather than as a map key.
    public static QFilter createQFilterForCsv(List<String> updateConds, Map<String, Map<String, Object>> config,
        CsvDataInfo previewData, String formId) {
        QFilter qFilter = null;
        for (String updateCond : updateConds) {
            if (config.containsKey(updateCond)) {
                Map<String, Object> fieldMatchConfig = config.get(updateCond);
                String seq = fieldMatchConfig.get("seq").toString();
                List<CsvRowInfo> csvRowsList = previewData.getImportRows();
                Set<String> fieldValues = new HashSet<>(csvRowsList.size());
                for (CsvRowInfo csvRowInfo : csvRowsList) {
                    List<CsvCellInfo> curRowInfo = csvRowInfo.getCellInfos();
                    fieldValues.add(curRowInfo.get(Integer.parseInt(seq)).getCellValue());
                }
                qFilter = getFilter(qFilter, fieldMatchConfig, formId, updateCond, fieldValues);
            }
        }
        return qFilter;
    }

    // Chooses a clause by field type. Reference values are first resolved to referenced ids, combo
    // captions to stored values, dates are parsed, and numbers become BigDecimal. Any other type
    // compares the raw strings with "in". The clause is ANDed onto qFilter, or becomes the filter
    // when qFilter is null.
    private static QFilter getFilter(QFilter qFilter, Map<String, Object> fieldMatchConfig, String formId,
        String updateCond, Set<String> fieldValues) {
        QFilter refBillFilter =null;
        String fieldType = fieldMatchConfig.get(FIELDTYPE).toString();
        if (isRefBill(fieldType)) {
            // 为关联类型，进行关联的匹配
            refBillFilter = buildRefBillPropNcFilter(
                EntityMetadataCache.getDataEntityType(formId).getProperty(updateCond), updateCond,
                fieldMatchConfig.get("billMatchCond").toString(), fieldValues);
        } else if ("combo".equalsIgnoreCase(fieldType)) {
            // 为下拉类型，进行下拉框的匹配
            refBillFilter = buildComboPropNcFilter(formId, updateCond, fieldMatchConfig.get("split").toString(),
                fieldValues);
        } else if ("date".equalsIgnoreCase(fieldType)) {
            // 为日期类型，构造过滤器
            refBillFilter = buildDateFilter(updateCond, fieldValues);
        } else if ("number".equalsIgnoreCase(fieldType)) {
            // 为数字类型，构造过滤器
            refBillFilter = buildNumberFilter(updateCond, fieldValues);
        }
        if (qFilter != null && refBillFilter == null) {
            qFilter.and(updateCond, "in", fieldValues);
        } else if (qFilter != null) {
            qFilter.and(refBillFilter);
        } else if (refBillFilter != null) {
            qFilter = refBillFilter;
        } else {
            qFilter = new QFilter(updateCond, "in", fieldValues);
        }
        return qFilter;
    }

    // Loads the referenced records whose billMatchCond property is in the values, then filters the
    // field by their ids. Multi-select reference ids are collected as strings and single reference
    // ids as longs; with no matches the id set is empty.
    private static QFilter buildRefBillPropNcFilter(IDataEntityProperty property, String field, String billMatchCond,
        Set<String> values) {
        INoCodeRefBillProp fieldProp = (INoCodeRefBillProp)property;
        MainEntityType refBillType = EntityMetadataCache.getDataEntityType(fieldProp.getBillEntityNumber());
        Map<Object, DynamicObject> refObjs = BusinessDataServiceHelper.loadFromCache(refBillType.getName(), "id",
            new QFilter[] {new QFilter(billMatchCond, "in", values)});
        Set<Object> ids = new LinkedHashSet<>(refObjs.size());
        if (fieldProp instanceof NoCodeMulRefBillProp) {
            for (DynamicObject refObj : refObjs.values()) {
                ids.add(refObj.getString("id"));
            }
        } else if (fieldProp instanceof NoCodeRefBillProp) {
            for (DynamicObject refObj : refObjs.values()) {
                ids.add(refObj.getLong("id"));
            }
        }
        return new QFilter(field, "in", ids);
    }

    // Turns each cell into comma-joined stored option values, splitting on split when it is set.
    // For example, "Red;Blue" with split ";" and options Red→1 and Blue→2 gives "1,2". Unknown
    // captions are dropped, so a cell with none yields the empty string.
    private static QFilter buildComboPropNcFilter(String formId, String billFieldId, String split, Set<String> fieldValues) {
        Map<String, String> selectValues = getSelectValues(formId, billFieldId);
        Set<String> needFilterComboValues = new HashSet<>(fieldValues.size());
        for (String fieldValue : fieldValues) {
            String[] comboValues = null;
            if (StringUtils.isBlank(split)) {
                comboValues = new String[] {fieldValue};
            } else {
                comboValues = fieldValue.split(quoteReplacement(split));
            }
            Set<String> oneComboFieldValue = new LinkedHashSet<>();
            for (String comboValue : comboValues) {
                if (selectValues.containsKey(comboValue)) {
                    oneComboFieldValue.add(selectValues.get(comboValue));
                }
            }
            needFilterComboValues.add(String.join(",", oneComboFieldValue));
        }
        return new QFilter(billFieldId, "in", needFilterComboValues);
    }

    // Values become BigDecimal for the numeric comparison; text that is not numeric throws
    // NumberFormatException out of the preview.
    private static QFilter buildNumberFilter(String updateCond, Set<String> fieldValues) {
        Set<BigDecimal> filterSet = new LinkedHashSet<>(fieldValues.size());
        for (String fieldValue : fieldValues) {
            filterSet.add(new BigDecimal(fieldValue));
        }
        return new QFilter(updateCond, "in", filterSet);
    }

    // Dates that fail to parse are logged and left out of the filter instead of failing it.
    private static QFilter buildDateFilter(String updateCond, Set<String> fieldValues) {
        Set<Date> filterSet = new LinkedHashSet<>(fieldValues.size());
        for (String fieldValue : fieldValues) {
            try {
                filterSet.add(DateTimeUtils.loopParse(fieldValue));
            } catch (Exception e) {
                log.debug("buildDateFilter failed", e);
            }
        }
        return new QFilter(updateCond, "in", filterSet);
    }

    /**
     * 获取下拉框的选择数据
     *
     * @param formId
     * @param billFieldId
     * @return
     */
    public static Map<String, String> getSelectValues(String formId, String billFieldId) {
        // Maps each option's caption in the current locale to its stored value; options that share
        // a caption keep the last one.
        List<ValueMapItem> selectItems = NcEntityTypeUtil.getSelectItems(formId, billFieldId);
        Map<String, String> selectValues = new HashMap<>(selectItems.size());
        for (ValueMapItem selectItem : selectItems) {
            selectValues.put(selectItem.getName().getLocaleValue(), selectItem.getValue());
        }
        return selectValues;
    }

    /**
     * 获取数据库的更新条件数据和导入的更新条件数据的匹配情况
     *
     * @param alreadyExistBillData
     * @return 更新条件值拼接串与单据id的映射
     */
    public static Map<String, String> getRowUpdateBasis(String formId, List<String> updateConds,
        Map<String, Map<String, Object>> config, DynamicObject[] alreadyExistBillData) {
        // For each existing record, builds the same concatenated key that buildImportPreviewData
        // builds from a row. It uses stored values turned back into what a user would type:
        // reference ids become the referenced record's billMatchCond value, combo values become
        // captions joined by split, and BigDecimals lose trailing zeros. Records with equal keys
        // overwrite each other, so the last one wins.
        Map<String, String> rowUpdateBasisMap = new HashMap<>((int)Arrays.stream(alreadyExistBillData).count());
        for (DynamicObject alreadyExistBillDatum : alreadyExistBillData) {
            StringBuilder curValue = new StringBuilder();
            // 获取该行的“更新条件”的数据（与导入数据的顺序保持一致）
            for (String updateCond : updateConds) {
                // Reference values arrive as DynamicObjects, and only their id is taken here.
                Object obj = alreadyExistBillDatum.get(updateCond);
                String idStr;
                if (obj instanceof DynamicObject) {
                    idStr = ((DynamicObject)obj).getString("id");
                } else if (obj instanceof BigDecimal) {
                    // Strips trailing zeros so that a stored 12.500 matches a typed "12.5".
                    idStr = dealBigDecimal((BigDecimal)obj);
                } else {
                    idStr = alreadyExistBillDatum.getString(updateCond);
                }
                // Blank stored values add nothing to the key.
                if (StringUtils.isBlank(idStr)) {
                    continue;
                }
                StringBuilder fieldValue = new StringBuilder(idStr);
                Map<String, Object> fieldMatchConfig = config.get(updateCond);
                String fieldType = fieldMatchConfig.get(FIELDTYPE).toString();
                if (isRefBill(fieldType)) {
                    INoCodeRefBillProp refBillProp =
                        (INoCodeRefBillProp)alreadyExistBillDatum.getDynamicObjectType().getProperty(updateCond);
                    String refBillEntityNumber = refBillProp.getBillEntityNumber();
                    String billMatchCond = fieldMatchConfig.get("billMatchCond").toString();
                    // The referenced records are loaded by id, and their billMatchCond values
                    // replace the id in the key, concatenated in map order if several load.
                    Map<Object, DynamicObject> refBillDyns = BusinessDataServiceHelper.loadFromCache(refBillEntityNumber,
                        billMatchCond, new QFilter[] {new QFilter("id", "in", fieldValue.toString())});
                    fieldValue = new StringBuilder();
                    for (DynamicObject refBillDyn : refBillDyns.values()) {
                        fieldValue.append(refBillDyn.getString(billMatchCond));
                    }
                } else if ("combo".equalsIgnoreCase(fieldType)) {
                    String split = fieldMatchConfig.get("split").toString();
                    Map<String, String> selectValues = getSelectValues(formId, updateCond);
                    // Stored combo values are comma-joined; each is turned back into every caption
                    // that maps to it, then joined with split, so "1,2" with split ";" gives
                    // "Red;Blue".
                    String[] comboValues = fieldValue.toString().split(",");
                    Set<String> showComboValues = new LinkedHashSet<>(comboValues.length);
                    for (String comboValue : comboValues) {
                        for (String showComboValue : selectValues.keySet()) {
                            if (selectValues.get(showComboValue).equals(comboValue)) {
                                showComboValues.add(showComboValue);
                            }
                        }
                    }
                    fieldValue = new StringBuilder(String.join(split, showComboValues));
                }
                // 这里根据更新条件进行拼接
                curValue.append(fieldValue);
            }
            // The key maps to the record id that buildImportPreviewData stores on matching rows.
            String id = alreadyExistBillDatum.getString("id");
            rowUpdateBasisMap.put(curValue.toString(), id);
        }
        return rowUpdateBasisMap;
    }

    /**
     * 处理下高精度变量科学计数法表达的情况
     *
     * @param number
     * @return
     */
    private static String dealBigDecimal(BigDecimal number) {
        // For example, 1.2300 gives "1.23", and 100 (which stripTrailingZeros turns into 1E+2)
        // gives "100", because toPlainString avoids exponent form.
        BigDecimal noZeros = number.stripTrailingZeros();
        return noZeros.toPlainString();
    }

    // Checks every row against every configured field and marks cell and row errors. A failed
    // check skips the remaining checks for that field only, so other fields are still checked.
    // isRowError is reassigned by the image checks at the start of each field. Once a row's error
    // flag is set, this method never clears it.
    private static void checkPreviewData(Map<String, Map<String, Object>> config,
        List<ExcelRowMappingInformation> previewRowDatas, String formId) {
        for (ExcelRowMappingInformation previewRowData : previewRowDatas) {
            Map<String, CellMappingInformation> cellInfors = previewRowData.getCellInfos();
            boolean isRowError = false;
            for (String billFieldId : config.keySet()) {
                Map<String, Object> fieldMatchConfig = config.get(billFieldId);
                String colSeq = fieldMatchConfig.get("seq").toString();
                // Each configured seq is expected to have a cell in every row.
                CellMappingInformation cellMappingInformation = cellInfors.get(colSeq);
                String cellValue = cellMappingInformation.getCellValue();
                boolean isCellError;
                boolean isDataAutoCollect = isDataAutoOptions(fieldMatchConfig);
                cellMappingInformation.setDataAutoOptions(isDataAutoCollect);
                // A non-image field whose cell has pictures but no text is an error.
                if (!"image".equals(fieldMatchConfig.get(FIELDTYPE))) {
                    isRowError = checkNotButExistImage(cellInfors, cellMappingInformation, cellValue);
                    if (isRowError) {
                        previewRowData.setError(true);
                        continue;
                    }
                }
                if ("image".equals(fieldMatchConfig.get(FIELDTYPE))) {
                    isRowError = checkImage(formId, billFieldId, cellInfors, cellMappingInformation, cellValue);
                    if (isRowError) {
                        previewRowData.setError(true);
                        continue;
                    }
                }
                // 单元格数据为空时，不需要进行格式判断
                if (StringUtils.isBlank(cellValue)) {
                    continue;
                }
                String fieldType = fieldMatchConfig.get(FIELDTYPE).toString();
                // Text and unknown types accept any content.
                if ("text".equalsIgnoreCase(fieldType) || "unknown".equalsIgnoreCase(fieldType)) {
                    // 单行文本字段不需要对格式进行校验
                    continue;
                } else if ("date".equalsIgnoreCase(fieldType)) {
                    // 日期格式的单元格校验
                    isCellError = checkDateFormat(cellInfors, fieldMatchConfig, cellMappingInformation, cellValue);
                    isRowError = isRowError || isCellError;
                    if (isRowError) {
                        previewRowData.setError(true);
                        continue;
                    }
                } else if ("number".equalsIgnoreCase(fieldType)){
                    // 数值格式的单元格校验
                    isCellError = checkNumberFormat(formId, billFieldId, cellInfors, cellMappingInformation, cellValue);
                    isRowError = isRowError || isCellError;
                    if (isRowError) {
                        previewRowData.setError(true);
                        continue;
                    }
                }
                // These are separate ifs, not part of the else chain; date and number types reach
                // them but match neither.
                if (isRefBill(fieldType)) {
                    // 为关联单据或者关联用户类型，校验是否存在
                    isCellError = checkRefBill(formId, cellInfors, billFieldId, fieldMatchConfig, cellMappingInformation, cellValue);
                    isRowError = isRowError || isCellError;
                    if (isRowError) {
                        previewRowData.setError(true);
                        continue;
                    }
                }
                if ("combo".equalsIgnoreCase(fieldType)) {
                    // 为下拉类型的校验
                    isCellError = checkCombo(formId, cellInfors, billFieldId, fieldMatchConfig, cellMappingInformation, cellValue, isDataAutoCollect);
                    isRowError = isRowError || isCellError;
                    if (isRowError) {
                        previewRowData.setError(true);
                    }
                }
            }
        }
    }

    // Absent means false; a value that is not a Boolean throws ClassCastException on the cast.
    public static boolean isDataAutoOptions(Map<String, Object> fieldMatchConfig) {
        Object dataAutoOptions = fieldMatchConfig.get("dataAutoOptions");
        return Objects.nonNull(dataAutoOptions) && (boolean) dataAutoOptions;
    }

    // Splits the cell on split, escaped through quoteReplacement, and resolves each caption to its
    // stored value. An unknown caption is an error unless auto-options is on; then its URL-encoded
    // form, or the raw caption if encoding fails, is kept in its place. The result goes into
    // selectValue, comma-joined from a HashSet, so duplicates drop and caption order is not kept.
    private static boolean checkCombo(String formId, Map<String, CellMappingInformation> cellInfors,
        String billFieldId, Map<String, Object> fieldMatchConfig, CellMappingInformation cellMappingInformation,
        String cellValue, boolean isDataAutoCollect) {
        boolean isCellError = false;
        String split = "";
        if (fieldMatchConfig.get("split") != null) {
            split = fieldMatchConfig.get("split").toString();
        }
        Map<String, String> selectValues = getSelectValues(formId, billFieldId);
        String[] comboValues = null;
        if (StringUtils.isBlank(split)) {
            comboValues = new String[] {cellValue};
        } else {
            comboValues = cellValue.split(quoteReplacement(split));
        }
        Set<String> existSelectVals = new HashSet<>();
        for (String comboValue : comboValues) {
            if (!selectValues.containsKey(comboValue)) {
                if (!isDataAutoCollect) {
                    // Each unknown caption rewrites the same message, so the cell ends up with one
                    // error.
                    String cellErrMsg = "选项不存在";
                    buildCellErrMsg(cellInfors, cellMappingInformation, cellErrMsg);
                    isCellError = true;
                } else {
                    try {
                        existSelectVals.add(URLCodecUtils.encode(comboValue));
                    } catch (Exception e) {
                        existSelectVals.add(comboValue);
                    }
                }
            } else {
                existSelectVals.add(selectValues.get(comboValue));
            }
        }
        // selectValue is set even when the cell has errors; convertDataToDynamicObject writes it
        // straight into combo fields.
        cellMappingInformation.setSelectValue(String.join(",", existSelectVals));
        cellMappingInformation.setDataAutoOptions(isDataAutoCollect);
        return isCellError;
    }

    // Prefixes each regex metacharacter with a backslash so String.split matches the separator
    // literally; for example, "|" becomes "\|" and "a.b" becomes "a\.b". Strings without
    // metacharacters are returned as they are.
    public static String quoteReplacement(String s) {
        if (s.chars().noneMatch(ch -> "\\$.|+*?^[](){}".indexOf(ch) != -1)) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ("\\$.|+*?^[](){}".indexOf(c) != -1) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    // Resolves every split value of the cell to a referenced record by its billMatchCond property,
    // using one cached query. The first value with no match sets the error and stops the loop. The
    // ids found before it are still stored in refBillId, comma-joined, because the size test that
    // follows holds for any subset of the values.
    private static boolean checkRefBill(String formId, Map<String, CellMappingInformation> cellInfors,
        String billFieldId, Map<String, Object> fieldMatchConfig, CellMappingInformation cellMappingInformation,
        String cellValue) {
        boolean isCellError = false;
        // 获取用于关联的内容的匹配内容（即，通过该内容进行关联的）
        String billMatchCond = fieldMatchConfig.get("billMatchCond").toString();
        // 拼接策略
        String split = "";
        if (fieldMatchConfig.get("split") != null) {
            split = fieldMatchConfig.get("split").toString();
        }
        String[] values = null;
        if (StringUtils.isBlank(split)) {
            values = new String[] {cellValue};
        } else {
            values = cellValue.split(quoteReplacement(split));
        }
        INoCodeRefBillProp property = (INoCodeRefBillProp)EntityMetadataCache.getDataEntityType(formId).getProperty(billFieldId);
        String billEntityNumber = property.getBillEntityNumber();
        // Values are converted to the match property's type. An empty result, such as when no date
        // parses, skips the query, so every value is reported missing.
        Object[] condition = transQueryCondition(billMatchCond, values);
        Map<Object, DynamicObject> refBillMap;
        if (condition.length == 0) {
            refBillMap = new HashMap<>();
        } else {
            refBillMap = BusinessDataServiceHelper.loadFromCache(billEntityNumber, "id," + billMatchCond,
                new QFilter[] {new QFilter(billMatchCond, "in", condition)});
        }
        Map<String, String> refBillValues = new HashMap<>(refBillMap.size());
        for (Map.Entry<Object, DynamicObject> refBill : refBillMap.entrySet()) {
            // Keys are the match property's string form and values are the record ids, so the raw
            // cell text is looked up against that string.
            refBillValues.put(refBill.getValue().getString(billMatchCond), refBill.getKey().toString());
        }
        Set<String> refBillIds = new LinkedHashSet<>();
        for (String refBillValue : values) {
            if (!refBillValues.containsKey(refBillValue)) {
                // 如果关联的单据不存在，返回错误
                String cellErrMsg = "关联表单不存在";
                buildCellErrMsg(cellInfors, cellMappingInformation, cellErrMsg);
                isCellError = true;
                break;
            } else {
                refBillIds.add(refBillValues.get(refBillValue));
            }
        }
        if (refBillIds.size() <= values.length) {
            cellMappingInformation.setRefBillId(String.join(",", refBillIds));
        }
        return isCellError;
    }

    /**
     * 转换查询条件：创建/修改日期字段转为日期，创建人/修改人字段转为长整型id，其余保持原值
     *
     * @param billMatchCond
     * @param values
     * @return
     */
    public static Object[] transQueryCondition(String billMatchCond, String[] values) {
        // Compares billMatchCond, ignoring case, with the simple class names of the create-date,
        // modify-date, creator and modifier field types. Dates are parsed and ids become longs,
        // and values that fail to parse are dropped, so the result can be shorter than the input
        // or empty. Any other property gets the input array itself back.
        List<Object> objects = new ArrayList<>();
        if (NoCodeCreateDateField.class.getSimpleName().equalsIgnoreCase(billMatchCond) ||NoCodeModifyDateField.class.getSimpleName().equalsIgnoreCase(billMatchCond)) {
            for(String value : values){
                try {
                    Date date = DateTimeUtils.loopParse(value);
                    objects.add(date);
                } catch (Exception e) {
                    log.debug("matched value not date");
                }
            }
            return objects.toArray();
        }
        if(NoCodeCreatorField.class.getSimpleName().equalsIgnoreCase(billMatchCond) ||NoCodeModifierField.class.getSimpleName().equalsIgnoreCase(billMatchCond)){
            for(String value : values){
                try {
                    Long id = Long.parseLong(value);
                    objects.add(id);
                } catch (Exception e) {
                    log.debug("matched value not long value");
                }
            }
            return objects.toArray();
        }
        return values;
    }

    // Rejects text that BigDecimal cannot parse, then checks digits against the field's
    // NoCodeDecimalProp limits. Integer digits are precision minus scale and must not exceed the
    // field precision; decimal places are the scale and must not exceed the field scale. For
    // example, "123.45" has 3 integer digits and 2 decimals, so a field with precision 3 and scale
    // 1 fails.
    private static boolean checkNumberFormat(String formId, String billFieldId, Map<String, CellMappingInformation> cellInfors,
        CellMappingInformation cellMappingInformation, String cellValue) {
        boolean isCellError = false;
        String cellErrMsg = "";
        try {
            new BigDecimal(cellValue);
        } catch (NumberFormatException e) {
            cellErrMsg = "数值格式错误";
            buildCellErrMsg(cellInfors, cellMappingInformation, cellErrMsg);
            isCellError = true;
        }
        if (StringUtils.isBlank(cellErrMsg)) {
            // 校验精度
            DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(formId).getProperties();
            IDataEntityProperty prop = properties.get(billFieldId);
            BigDecimal decimal = new BigDecimal(cellValue);
            int integerCheck = decimal.precision() - decimal.scale();
            int precision = ((NoCodeDecimalProp)prop).getPrecision();
            int decimalCheck = decimal.scale();
            int scale = ((NoCodeDecimalProp)prop).getScale();
            if (integerCheck > precision || decimalCheck > scale) {
                cellErrMsg = "精度超出限制";
                buildCellErrMsg(cellInfors, cellMappingInformation, cellErrMsg);
                isCellError = true;
            }
        }
        return isCellError;
    }

    // A non-blank cell with no pictures is an image format error. Otherwise each picture's
    // extension must map, through imageTypeMapping, to a code in the field's allowed types. Its
    // size must not exceed the limit in MB, taken from the form control's file size when present
    // and from the field's max image size otherwise. A limit of 0 turns off the size check, and
    // the first failing picture returns at once.
    private static boolean checkImage(String formId, String billFieldId, Map<String, CellMappingInformation> cellInfos,
        CellMappingInformation cellMappingInformation, String cellValue) {
        boolean isCellError = false;
        Set<PictureInformation> pictureInfomations = cellMappingInformation.getPictureInformations();
        if (StringUtils.isNotBlank(cellValue) && CollectionUtil.isEmpty(pictureInfomations)) {
            String cellErrMsg = "图片格式错误";
            buildCellErrMsg(cellInfos, cellMappingInformation, cellErrMsg);
            isCellError = true;
        } else if (CollectionUtil.isNotEmpty(pictureInfomations)) {
            //获取图片上传字段类型，根据不同字段类型的不同要求，校验文件
            EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta(formId, MetaCategory.Entity);
            FormMetadata formMetadata = (FormMetadata)MetadataDao.readMeta(formId, MetaCategory.Form);
            List<EntityItem<?>> entityItems = entityMetadata.getItems();
            for (EntityItem<?> item : entityItems) {
                if (item instanceof NoCodeImageUploadField && billFieldId.equals(item.getKey())) {
                    String allowFileType = ((NoCodeImageUploadField)item).getImageFileType();
                    for (PictureInformation pictureInformation : pictureInfomations) {
                        String fileName = pictureInformation.getName();
                        // The extension is the text after the last dot; a name without a dot uses
                        // the whole name.
                        String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
                        String fileEnum = imageTypeMapping.get(fileType.toLowerCase(Locale.ENGLISH));
                        if (fileEnum == null || !(allowFileType.contains(fileEnum))) {
                            String cellErrMsg = "不允许上传该图片类型：" + fileType;
                            buildCellErrMsg(cellInfos, cellMappingInformation, cellErrMsg);
                            return true;
                        } else {
                            //并判断文件大小是否超过限制
                            int maxSize = ((NoCodeImageUploadField)item).getMaxImgSize();
                            //图片大小优先取表单实体中的配置
                            ControlAp<?> apItem = formMetadata.getItem(item.getId());
                            if (apItem instanceof NoCodeImageUploadFieldAp) {
                                NoCodeImageUploadFieldAp noCodeImageUploadFieldAp = (NoCodeImageUploadFieldAp)apItem;
                                maxSize = Integer.parseInt(noCodeImageUploadFieldAp.getFileMaxSize());
                            }
                            if (maxSize != 0) {
                                // For example, 2 MB gives 2,097,152 bytes; the multiplication is
                                // done in long.
                                long maxFileSize = (long)maxSize * FILE_FACTOR;
                                if (pictureInformation.getSize() > maxFileSize) {
                                    String cellErrMsg = "图片大小超过限制";
                                    buildCellErrMsg(cellInfos, cellMappingInformation, cellErrMsg);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return isCellError;
    }

    // Flags pictures in a non-image field only when the cell text is blank; pictures alongside
    // text pass this check.
    private static boolean checkNotButExistImage(Map<String, CellMappingInformation> cellInfos,
        CellMappingInformation cellMappingInformation, String cellValue) {
        boolean isCellError = false;
        Set<PictureInformation> pictureInfomations = cellMappingInformation.getPictureInformations();
        if (StringUtils.isBlank(cellValue) && CollectionUtil.isNotEmpty(pictureInfomations)) {
            String cellErrMsg = "非图片字段，不能导入图片";
            buildCellErrMsg(cellInfos, cellMappingInformation, cellErrMsg);
            isCellError = true;
        }
        return isCellError;
    }

    // Parses the cell with DateTimeUtils.loopParse and rewrites it in the field's configured
    // format, so the preview and the later conversion see one normalized string. Any exception
    // from parsing or formatting is reported as a date format error.
    private static boolean checkDateFormat(Map<String, CellMappingInformation> cellInfors,
        Map<String, Object> fieldMatchConfig, CellMappingInformation cellMappingInformation, String cellValue) {
        boolean isCellError = false;
        try {
            Date date = DateTimeUtils.loopParse(cellValue);
            String formatString = DateTimeUtils.getFormatString((String)fieldMatchConfig.get("formatType"));
            String dateStr = new SimpleDateFormat(formatString).format(date);
            cellMappingInformation.setCellValue(dateStr);
        } catch (Exception e) {
            //单元格内日期格式错误的情况
            String cellErrMsg = "日期格式错误";
            buildCellErrMsg(cellInfors, cellMappingInformation, cellErrMsg);
            isCellError = true;
        }
        return isCellError;
    }

    // Marks the cell with its message and overwrites the row's tag cell value with the error tag,
    // so the tag column shows the row failed; the row map must contain ROW_TAG.
    private static void buildCellErrMsg(Map<String, CellMappingInformation> cellInfors,
        CellMappingInformation cellMappingInformation, String cellErrMsg) {
        cellMappingInformation.setError(true);
        cellMappingInformation.setErrMessage(cellErrMsg);
        cellInfors.get(ROW_TAG).setCellValue("错误");
    }

    /**
     * 保存数据
     *
     * @param billObjs
     * @param formId
     * @param appId
     * @return
     */
    public static OperationResult saveData(List<DynamicObject> billObjs, String formId, String appId) {
        // Runs the save operation with import option variables set: importtype is new,
        // currbizappid is appId, and autogeneratebillno, ignorewarn, batchImport,
        // ignoreinteraction and importtag_of_datasource are all true. The array keeps the order of
        // billObjs, and buildErrorReport maps error indexes back through that order.
        OperateOption option = OperateOption.create();
        option.setVariableValue("importtype", "new");
        option.setVariableValue("autogeneratebillno", String.valueOf(true));
        option.setVariableValue("currbizappid", appId);
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("batchImport", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("importtag_of_datasource", String.valueOf(true));
        return NoCodeOperationServiceHelper.executeOperate("save", formId,
            billObjs.toArray(new DynamicObject[0]), option);
    }

    /**
     * 将导入数据转换为DynamicObjects
     *
     * @param importData
     * @param formId
     * @return
     */
    public static List<DynamicObject> convertDataToDynamicObject(Map<String, List<ExcelRowMappingInformation>> importData,
        String formId) {
        // For each row, loads the record to replace when billId is set and creates a new one
        // otherwise. It then writes every field that the header maps to each cell's column. Values
        // come from what validation stored: refBillId for references and selectValue for combos.
        // Dates are parsed, images are stored as picture JSON, blank decimals are set to null, and
        // other types get the raw text.
        List<DynamicObject> billObjs = new LinkedList<>();
        // 获取字段匹配配置
        Map<String, CellMappingInformation> fieldMapping = importData.get(EXCEL_HEAD).get(0).getCellInfos();
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(formId).getProperties();
        for (ExcelRowMappingInformation rowData : importData.get(EXCEL_ROW)) {
            String billId = rowData.getBillId();
            DynamicObject dyObj;
            // 如果单据id不为空代表替换，这里根据单据id载入DynamicObject
            if (StringUtils.isNotBlank(billId)) {
                dyObj = BusinessDataServiceHelper.loadSingle(billId, formId);
            } else {
                dyObj = BusinessDataServiceHelper.newDynamicObject(formId);
            }
            for (CellMappingInformation fieldData : rowData.getCellInfos().values()) {
                // 注：一列可以设置多个映射字段，这里需要设置所有映射字段
                List<String> sameCellMappingId = new ArrayList<>();
                for (CellMappingInformation cellMappingInformation : fieldMapping.values()) {
                    // Header cells are matched by seq, so the copies that completeConfig added
                    // under combined keys are found as well.
                    if (StringUtils.equals(cellMappingInformation.getSeq(), fieldData.getSeq())) {
                        sameCellMappingId.add(cellMappingInformation.getBillFieldId());
                    }
                }
                if (CollectionUtil.isEmpty(sameCellMappingId)) {
                    continue;
                }
                for (String billFieldId : sameCellMappingId) {
                    if (StringUtils.isBlank(billFieldId)) {
                        continue;
                    }
                    IDataEntityProperty prop = properties.get(billFieldId);
                    String fieldType = getDataType(prop);
                    String fieldValue = fieldData.getCellValue();
                    if (isRefBill(fieldType)) {
                        String refBillId = fieldData.getRefBillId();
                        // refBillId is set only by checkRefBill, which runs only for non-blank
                        // cells.
                        dyObj.set(billFieldId, refBillId);
                    } else if ("date".equalsIgnoreCase(fieldType)) {
                        //日期字段特殊处理
                        try {
                            Date date = DateTimeUtils.loopParse(fieldValue);
                            dyObj.set(billFieldId, date);
                        } catch (Exception e) {
                            // Dates that fail to parse are logged and leave the field as it was.
                            log.warn(e);
                        }
                    } else if ("combo".equalsIgnoreCase(fieldType)) {
                        String selectValue = fieldData.getSelectValue();
                        dyObj.set(billFieldId, selectValue);
                    } else if ("image".equalsIgnoreCase(fieldType)) {
                        Set<PictureInformation> pictureInformations = fieldData.getPictureInformations();
                        //设置上传时间
                        Date nowDate = new Date();
                        for (PictureInformation pictureInformation : pictureInformations) {
                            // Cell positions are cleared and the upload time is set to now in
                            // milliseconds before the pictures are serialized.
                            pictureInformation.setCurCol(null);
                            pictureInformation.setCurRow(null);
                            pictureInformation.setUploadTime(String.valueOf(nowDate.getTime()));
                        }
                        String pictureJson = SerializationUtils.toJsonString(pictureInformations);
                        dyObj.set(billFieldId, pictureJson);
                    }else if(prop instanceof NoCodeDecimalProp && StringUtils.isBlank(fieldValue)){
                        // 数字类型特殊处理，空值置为null
                        dyObj.set(billFieldId, null);
                    }
                    else {
                        dyObj.set(billFieldId, fieldValue);
                    }
                }
            }
            // Runs after the mapped fields so that imported creator or modifier values take
            // precedence; only empty ones get the current user id.
            for (IDataEntityProperty property : properties) {
                // 创建人、修改人为空时在导入数据的时候绑定当前用户
                if ((property instanceof NoCodeCreatorProp || property instanceof NoCodeModifierProp)
                    && null == dyObj.get(property.getName())) {
                    dyObj.set(property.getName(), Long.valueOf(RequestContext.get().getCurrUserId()));
                }
            }
            billObjs.add(dyObj);
        }
        return billObjs;
    }

    // Deletes the local temp file whose path is cached for the url, then removes that path entry.
    // It also removes the preview entry for the sheet, whose key uses row - 1 and col - 1, and the
    // entry under FORM_CONFIG + formId.
    public static void clearCache(String formId, String url, String sheetName, int row, int col) {
        try {
            String tempFilePath = (String)cache.get(TEMP_LOCAL_DIR + url);
            if(StringUtils.isNotBlank(tempFilePath)){
                File tempFile = FileUtils.getFile(tempFilePath);
                // Deletion failures are only logged; the cache entries are removed either way.
                if (tempFile != null && tempFile.exists()) {
                    Files.delete(tempFile.toPath());
                }
            }
        } catch (IOException e) {
            log.warn(e);
        }
        cache.remove(TEMP_LOCAL_DIR + url);
        cache.remove(url + PREVIEW_DATA + sheetName + "_row_" + (row - 1) + "_col_" + (col - 1));
        cache.remove(CustomImportHelper.FORM_CONFIG + formId);
    }

    // Attaches each save error message to a row and writes those rows, in error order, to a report
    // workbook whose URL is returned. The row index counts back from the end of the list: with 5
    // rows, dataEntityIndex 1 selects row 3 (zero-based). Indexes outside the list are ignored,
    // and a row with several errors appears once per error, each time showing the last message.
    public static String buildErrorReport(Map<String, List<ExcelRowMappingInformation>> importData,
        OperationResult operationResult, String sheetName, String formId) {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        List<ExcelRowMappingInformation> rowMappingInformations = importData.get(EXCEL_ROW);
        List<ExcelRowMappingInformation> errorRowMappingInformations = new LinkedList<>();
        for (IOperateInfo errorInfo : allErrorOrValidateInfo) {
            int dataEntityIndex = ((OperateErrorInfo)errorInfo).getDataEntityIndex();
            String errMessage = errorInfo.getMessage();
            int index = rowMappingInformations.size() - 1 - dataEntityIndex;
            if (index >= 0 && index < rowMappingInformations.size()) {
                ExcelRowMappingInformation curErrorRow = rowMappingInformations.get(index);
                curErrorRow.setRowErrMsg(errMessage);
                errorRowMappingInformations.add(curErrorRow);
            }
        }
        return buildExcel(importData.get(EXCEL_HEAD).get(0), errorRowMappingInformations, sheetName, formId);
    }

    private static String buildExcel(ExcelRowMappingInformation headFieldInformations,
        List<ExcelRowMappingInformation> errorRowMappingInformations, String sheetName, String formId) {
        // The streaming workbook keeps 5000 rows in memory and spills older ones to compressed
        // temp files.
        SXSSFWorkbook wb = new SXSSFWorkbook(5000);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet(sheetName);
        // 配置表格样式
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        // key集合，表头的顺序和数据顺序一致
        List<String> keyList = new ArrayList<>(headFieldInformations.getCellInfos().size());
        for (Map.Entry<String, CellMappingInformation> entry : headFieldInformations.getCellInfos().entrySet()) {
            keyList.add(entry.getKey());
        }
        // 写入表头
        writeHead(wb, sheet, styles, headFieldInformations);
        // 写入行数据
        writeRowData(wb, sheet, styles, errorRowMappingInformations, keyList);
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        String formName = formConfig.getCaption().getLocaleValue();
        String dateStr = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
        // The report name has the form caption and a timestamp to the minute.
        String fileName = String.format("【%s】导入错误报告v%s", formName, dateStr);
        return flush(wb, fileName);
    }

    // Column 0 is the error description, with a fixed width of 300 × 32. From column 1 on, only
    // numeric keys and the tag key are written, in header map order. The seq-plus-field-id keys
    // that completeConfig added are skipped, unless the result is all digits.
    private static void writeHead(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles,
        ExcelRowMappingInformation headFieldInformations) {
        Map<String, CellMappingInformation> cellInfos = headFieldInformations.getCellInfos();
        SXSSFRow headRow = sheet.createRow(0);
        // 设置第0列错误描述列
        SXSSFCell errCell = headRow.createCell(0);
        errCell.setCellValue("错误描述");
        CellStyle errCellStyle = styles.getTitleStyle();
        errCellStyle.setWrapText(true);
        errCell.setCellStyle(errCellStyle);
        sheet.setColumnWidth(0, calcColumnWidth("", 300));
        // 从第1列开始写入表头数据
        int columnIndex = 0;
        for (Map.Entry<String, CellMappingInformation> entry : cellInfos.entrySet()) {

            // 判断是否为数字
            if (!isNumeric(entry.getKey()) && !entry.getKey().equals("rowTag")) {
                continue;
            }
            columnIndex++;
            String cellValue = entry.getValue().getCellValue();
            SXSSFCell curRowCell = headRow.createCell(columnIndex);
            curRowCell.setCellValue(cellValue);
            CellStyle cellStyle = styles.getTitleStyle();
            cellStyle.setWrapText(true);
            curRowCell.setCellStyle(cellStyle);
            sheet.setColumnWidth(columnIndex, calcColumnWidth(cellValue, 0));
        }
    }

    // 判断是否为数字
    private static boolean isNumeric(String str) {
        // Returns true when every character is a digit; an empty string also returns true.
        int i = str.length();
        while (--i >= 0) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    // For each error row, column 0 holds the message in red, wrapped text. Then every cell whose
    // key is in keyList is written from column 1 on, in the row map's iteration order.
    private static void writeRowData(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles,
        List<ExcelRowMappingInformation> errorRowMappingInformations, List<String> keyList) {
        for (int i = 0; i < errorRowMappingInformations.size(); i++) {
            int rowIndex = i + 1;
            SXSSFRow curRow = sheet.createRow(rowIndex);
            ExcelRowMappingInformation errorRowInformation = errorRowMappingInformations.get(i);
            // 设置第0列错误描述列
            SXSSFCell errCell = curRow.createCell(0);
            String rowErrMsg = errorRowInformation.getRowErrMsg();
            errCell.setCellValue(rowErrMsg);
            // A new style and font are created for each error row.
            CellStyle errCellStyle = wb.createCellStyle();
            errCellStyle.setWrapText(true);
            Font redFont = wb.createFont();
            // 设置字体红色
            redFont.setColor(IndexedColors.RED.getIndex());
            errCellStyle.setFont(redFont);
            errCell.setCellStyle(errCellStyle);
            sheet.setColumnWidth(0, calcColumnWidth(rowErrMsg, 300));
            // 写入行数据顺序和表头保持一致
            Map<String, CellMappingInformation> cellInfos = errorRowInformation.getCellInfos();
            int index = 1;
            for (Map.Entry<String, CellMappingInformation> entry : cellInfos.entrySet()) {
                for (String key : keyList) {
                    if (key.equals(entry.getKey())) {
                        String cellValue = entry.getValue().getCellValue();
                        SXSSFCell curRowCell = curRow.createCell(index);
                        curRowCell.setCellValue(cellValue);
                        CellStyle cellStyle = styles.getTextStyle();
                        cellStyle.setWrapText(true);
                        cellStyle.setFont(null);
                        curRowCell.setCellStyle(cellStyle);
                        sheet.setColumnWidth(index, calcColumnWidth(cellValue, 0));
                        index++;
                    }
                }
            }
        }
    }

    // Column widths are in 1/256 of a character. A designated width is multiplied by 32, so 300
    // gives 9600. Otherwise the width is 256 × (GBK byte length + 8), so "Name" gives 256 × 12 =
    // 3072. The result is capped at 51200, which is 200 characters.
    private static int calcColumnWidth(String caption, int designatedColWidth) {
        if (designatedColWidth > 0)
            return designatedColWidth * 32;
        int colWidth = 0;
        try {
            // 按字节长度加8估算列宽
            colWidth = 256 * (caption.getBytes("GBK").length + 8);
        } catch (UnsupportedEncodingException e) {
            // Falls back to UTF-8 byte length when the runtime lacks GBK.
            colWidth = 256 * (caption.getBytes(StandardCharsets.UTF_8).length + 8);
        }
        return Math.min(colWidth, 51200); // 最大200字符
    }

    // Writes the workbook to a temp xlsx file, disposes the streaming temp data, reads the file
    // back and uploads it. Streams are closed and the temp file is deleted in finally. An
    // IOException is logged and yields an empty string.
    public static String flush(SXSSFWorkbook wb, String fileName) {
        OutputStream fos = null;
        FileInputStream fis = null;
        File temp = null;
        try {
            temp = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
            fos = new FileOutputStream(temp);
            wb.write(fos);
            wb.dispose();
            fis = new FileInputStream(temp);
            return upload(fileName + ".xlsx", fis);
        } catch (IOException e) {
            log.warn(e);
            return "";
        } finally {
            if (fos != null) {
                FileSecurityUtil.safeClose(fos);
            }
            if (fis != null) {
                FileSecurityUtil.safeClose(fis);
            }
            if (temp != null) {
                FileSecurityUtil.safeDeleteFile(temp);
            }
        }
    }

    // Saves the stream to the temp file cache with timeout 7200 and returns its full URL. Names
    // longer than 50 characters lose text just before the extension, so the result is exactly 50
    // characters: a 60-character name ending ".xlsx" keeps its first 45 characters plus ".xlsx".
    public static String upload(String fileName, InputStream in) {
        int timeout = 7200;
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // 如果文件名称长度超出最大长度，只保留后缀
        if (fileName.length() > MAX_FILE_NAME_LENGTH) {
            int trimLength = fileName.length() - MAX_FILE_NAME_LENGTH;
            int suffixIndex = fileName.lastIndexOf('.');
            String suffix = fileName.substring(suffixIndex);
            fileName = fileName.substring(0, fileName.length() - trimLength - suffix.length()) + suffix;
        }
        return tempFileCache.saveAsFullUrl(fileName, in, timeout);
    }
}
