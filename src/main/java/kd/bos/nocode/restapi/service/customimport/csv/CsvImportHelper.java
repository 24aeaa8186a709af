/*
 * Prepares rows read from a CSV for import into a no-code bill form: it builds a validated
 * preview, turns the preview into entity objects, and writes an error report.
 * buildImportPreviewData first rewrites the caller's config maps and the CSV cells together so
 * each config "seq" indexes the kept columns. It then tags each row as replace or new and
 * validates typed cells, recording errors on the cells and on the row's trailing tag cell.
 * convertDataToDynamicObject later consumes that mutated preview, reading the billId, refBillId
 * and selectValue values set during the preview. buildErrorReport maps operation errors back to
 * rows and uploads a GBK-encoded CSV of them.
 */
package kd.bos.nocode.restapi.service.customimport.csv;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.property.NoCodeCreatorProp;
import kd.bos.nocode.ext.property.NoCodeDecimalProp;
import kd.bos.nocode.ext.property.NoCodeModifierProp;
import kd.bos.nocode.ext.util.DateTimeUtils;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.api.result.customimportresult.RestApiPropertyConfigResult;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.service.customimport.CustomImportHelper;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvCellInfo;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvDataInfo;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvRowInfo;
import kd.bos.nocode.utils.URLCodecUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class CsvImportHelper {

	private static final Log log = LogFactory.getLog(NoCodeCsvReader.class);
	
	/**
	 * Distributed cache holding each form's field configuration as a JSON list. completeConfig
	 * reads it under a key built from the URL and form id, and builds the configuration directly
	 * on a miss.
	 */
	private static final DistributeSessionlessCache csvInfoCacheInRedis = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("NOCODE_CSV_IMPORT",
            		new DistributeCacheHAPolicy(true, true));
	
	/**
	 * Key in each field's match config whose value selects which type check checkPreviewData runs.
	 */
	private static final String FIELDTYPE = "fieldType";
	
	/**
	 * Returns the same previewData object, mutated in place. Columns are reduced and renumbered to
	 * the configured fields, and each row and the head gain a trailing tag cell. Cells also get
	 * error, refBillId and selectValue data. The config maps are rewritten too, so their seq
	 * values point at the new column positions.
	 */
	public static CsvDataInfo buildImportPreviewData(String formId, String url, CsvDataInfo previewData,
			boolean isUpdate, List<String> updateConds, Map<String, Map<String, Object>> config) {
		// 重组config和csv数据的结构，确保config中的列序号与数据列顺序一致
		completeConfig(formId, url, config, previewData);
		
        // Runs after completeConfig, so the checks see the merged and renumbered config.
        CustomImportHelper.checkConfig(config);

        // 如果是导入替换模式，则需要判断数据已经存在则选择替换，否则不替换
		int size = 0;
        // Replace mode needs both the flag and at least one match field; otherwise every row is
        // tagged as new.
        if (isUpdate && CollectionUtil.isNotEmpty(updateConds)) {
        	QFilter qFilter = CustomImportHelper.createQFilterForCsv(updateConds, config, previewData, formId);
        	DynamicObject[] alreadyExistBillData = BusinessDataServiceHelper.load(formId, "id," + String.join(",", updateConds),
					new QFilter[] { qFilter });
        	// Maps a key built from the update-field values of each existing bill to that bill's
        	// id, so rows can be matched by building a key from their own cells.
        	Map<String, String> rowUpdateBasisMap = CustomImportHelper.getRowUpdateBasis(formId, updateConds, config, alreadyExistBillData);
        	List<CsvRowInfo> csvRowInfoList = previewData.getImportRows();
        	for (CsvRowInfo csvRowInfo : csvRowInfoList) {
        		List<CsvCellInfo> csvCellInfos = csvRowInfo.getCellInfos();
        		// The row key joins the cell values in updateConds order with no separator. For
        		// example, fields code and name with cells A1 and X give A1X. A row counts as a
        		// replacement only when this key is present in rowUpdateBasisMap.
        		StringBuilder curValue = new StringBuilder();
        		for (String updateCond : updateConds) {
        			// config seq was already renumbered by completeConfig, so it indexes the
        			// reduced cell list.
        			curValue.append(csvCellInfos.get(Integer.parseInt(config.get(updateCond).get("seq").toString())).getCellValue());
        		}
        		if (rowUpdateBasisMap.containsKey(curValue.toString())) {
        			// 当前行是替换模式
        			csvCellInfos.add(new CsvCellInfo(String.valueOf(csvCellInfos.size()), "替换", true));
        			// Setting the bill id makes convertDataToDynamicObject load and overwrite this
        			// bill instead of creating a new one.
        			csvRowInfo.setBillId(rowUpdateBasisMap.get(curValue.toString()));
        		} else {
        			// 当前行是创建新单据模式
        			csvCellInfos.add(new CsvCellInfo(String.valueOf(csvCellInfos.size()), "新增", true));
        		}
        	}
        } else {
        	for(CsvRowInfo csvRowInfo : previewData.getImportRows()) {
        		List<CsvCellInfo> csvCellInfos = csvRowInfo.getCellInfos();
        		csvCellInfos.add(new CsvCellInfo(String.valueOf(csvCellInfos.size()), "新增", true));
        	}
        }
        
        // 添加标签列
        CsvRowInfo csvHead = previewData.getImportHead();
        List<CsvCellInfo> csvCellInfos = csvHead.getCellInfos();
        // The head gets a matching tag column, so the header and the rows keep the same length.
        csvCellInfos.add(new CsvCellInfo(String.valueOf(csvCellInfos.size()), "标签", true));
        
        // Validation runs after the tag cells exist because errors are written into the last cell
        // of each row.
        checkPreviewData(config, previewData.getImportRows(), formId);
        
        return previewData;
    }

	/**
	 * 重新排列配置参数和列数据。
	 * @param previewData 
	 * @param config 
	 * @param url 
	 * @param formId 
	 */
	private static void completeConfig(String formId, String url, Map<String, Map<String, Object>> config, CsvDataInfo previewData) {
		// 根据业务单据ID和URL，获取对应的字段匹配缓存
		String cacheFormConfigStr = (String) csvInfoCacheInRedis.get(url + "nocode_customimport_form_config_by_" + formId);
		List<RestApiPropertyConfigResult> perpropConfig;
		// The cached configuration is preferred; building it is the fallback when the cache has no
		// entry.
		if (cacheFormConfigStr != null) {
			perpropConfig = SerializationUtils.fromJsonStringToList(cacheFormConfigStr, RestApiPropertyConfigResult.class);
		} else {
			perpropConfig = CustomImportHelper.buildRestApiPropertyConfigResults(formId, url);
		}
		
		// Merges the form's property configuration into the caller's config maps. The head must
		// then be remapped before the rows, because reMappingRows rewrites the seq values that
		// reMappingHead matches against.
		CustomImportHelper.resetConfig(config, perpropConfig);
		
		// 处理表头
		reMappingHead(previewData.getImportHead(), config);
		
		// 处理每行
		reMappingRows(previewData.getImportRows(), config);
	}
	
	/**
	 * 按照规则处理表头
	 */
	private static void reMappingHead(CsvRowInfo csvHead, Map<String, Map<String, Object>> config) {
		// Keeps only head columns whose seq equals some field's configured seq, in their original
		// order. Each kept cell's title is replaced with the configured fieldName, and the kept
		// cells are numbered 0, 1, 2 and so on. A column mapped by two fields yields two head
		// cells. An exception is logged at debug level; because the list is replaced only after
		// the loop, the head is then left unchanged.
		try {
			List<CsvCellInfo> csvHeadCells = csvHead.getCellInfos();
			List<CsvCellInfo> newCsvHeadRows = new ArrayList<CsvCellInfo>();
			int newSeq = 0;
			for (CsvCellInfo cellInfo : csvHeadCells) {
				String seq = cellInfo.getSeq();
				for (String billFieldId : config.keySet()) {
					Map<String, Object> fieldMatchConfig = config.get(billFieldId);
					// seq is compared with String.equals, so a config seq held as a non-String
					// value never matches.
					if (seq.equals(fieldMatchConfig.get("seq"))) {
						boolean dataAutoOptions = CustomImportHelper.isDataAutoOptions(fieldMatchConfig);
						cellInfo.setDataAutoOptions(dataAutoOptions);
						CsvCellInfo information = new CsvCellInfo();
						// BeanUtils takes the destination first; working on a copy leaves the
						// original cell untouched while the loop runs.
						BeanUtils.copyProperties(information, cellInfo);
						information.setCellValue(fieldMatchConfig.get("fieldName").toString());
						information.setBillFieldId(billFieldId);
						information.setSeq(String.valueOf(newSeq));
						newSeq += 1;
						newCsvHeadRows.add(information);
					}
				}
			}
			csvHead.getCellInfos().clear();
			csvHead.setCellInfos(newCsvHeadRows);
		} catch (Exception e) {
			log.debug("reMappingHead error:", e);
		}
	}
	
	/**
	 * 根据规则遍历处理每行
	 * @param csvRowInfoList
	 * @param config 
	 */
	private static void reMappingRows(List<CsvRowInfo> csvRowInfoList, Map<String, Map<String, Object>> config) {
		// Applies the same selection and renumbering to every data row, then writes the new
		// positions back into config. For example, with field a at seq "2" and field b at seq "5",
		// each row keeps cells 2 and 5 as cells 0 and 1, and config becomes a="0", b="1".
		try {
			Map<String, String> seqMapping = new HashMap<>();
			for(CsvRowInfo csvRowInfo : csvRowInfoList) {
				List<CsvCellInfo> csvPerRowCells = csvRowInfo.getCellInfos();
				List<CsvCellInfo> newCsvRows = new ArrayList<CsvCellInfo>();
				int newSeq = 0;
				for (CsvCellInfo cellInfo : csvPerRowCells) {
					String seq = cellInfo.getSeq();
					for (String billFieldId : config.keySet()) {
						Map<String, Object> fieldMatchConfig = config.get(billFieldId);
						if (seq.equals(fieldMatchConfig.get("seq"))) {
							boolean dataAutoOptions = CustomImportHelper.isDataAutoOptions(fieldMatchConfig);
							CsvCellInfo copyCell = new CsvCellInfo();
							BeanUtils.copyProperties(copyCell, cellInfo);
							copyCell.setDataAutoOptions(dataAutoOptions);
							copyCell.setSeq(String.valueOf(newSeq));
							// The mapping is overwritten on each row, so it reflects the last row
							// processed.
							seqMapping.put(billFieldId, String.valueOf(newSeq));
							newSeq += 1;
							newCsvRows.add(copyCell);
						}
					}
				}
				csvRowInfo.getCellInfos().clear();
				csvRowInfo.setCellInfos(newCsvRows);
			}
			// Fields whose column was not found in any row keep their old seq.
			for (String billFieldId : config.keySet()) {
				String newSeq = seqMapping.get(billFieldId);
				if (null != newSeq) {
					Map<String, Object> fieldMatchConfig = config.get(billFieldId);
					fieldMatchConfig.put("seq", newSeq);
				}
			}
		} catch (Exception e) {
			// A failure is only logged; rows processed before it stay remapped, and the config
			// seqs are not updated.
			log.debug("reMappingRows error:", e);
		}
	}
	
	/**
	 * 校验预览数据，包括图片、日期、数值、关联表单和选择项
	 * @param config 
	 * @param csvRowInfoList 
	 * @param formId 
	 */
	private static void checkPreviewData(Map<String, Map<String, Object>> config, List<CsvRowInfo> csvRowInfoList, String formId) {
		// Checks every configured field of every row, addressing cells by the renumbered seq. A
		// failed check marks the cell through buildCellErrMsg and the row through setError, then
		// moves on to the next field.
		for (CsvRowInfo csvRowInfo : csvRowInfoList) {
			List<CsvCellInfo> csvCellInfos = csvRowInfo.getCellInfos();
			boolean isRowError = false;
			for(String billFieldId : config.keySet()) {
				Map<String, Object> fieldMatchConfig = config.get(billFieldId);
				String colSeq = fieldMatchConfig.get("seq").toString();
				// Every config seq must be a valid index into the row; a column missing from the
				// row throws here.
				CsvCellInfo cellInfo = csvCellInfos.get(Integer.parseInt(colSeq));
				String cellValue = cellInfo.getCellValue();
				boolean isDataAutoCollect = CustomImportHelper.isDataAutoOptions(fieldMatchConfig);
				cellInfo.setDataAutoOptions(isDataAutoCollect);
				
				// 校验图片
				if ("image".equals(fieldMatchConfig.get(FIELDTYPE))) {
					// Any non-blank value in an image column is reported as an error.
					isRowError = checkImage(csvCellInfos, cellInfo, cellValue);
					if (isRowError) {
						csvRowInfo.setError(true);
						continue;
					}
				}
					
				// 空白值跳过校验
				if (StringUtils.isBlank(cellValue)) {
					continue;
				}
				
				String fieldType = fieldMatchConfig.get(FIELDTYPE).toString();
				
				// Text and unknown fields need no conversion or check.
				if ("text".equalsIgnoreCase(fieldType) || "unknown".equalsIgnoreCase(fieldType))
					continue;
				
				if ("date".equalsIgnoreCase(fieldType)) {
					// Or-ing with the earlier flag keeps the row marked once any field has failed.
					isRowError = checkDateFormat(csvCellInfos, fieldMatchConfig, cellInfo, cellValue) || isRowError;
					if (isRowError) {
						csvRowInfo.setError(true);
						continue;
					}
				}
				
				if ("number".equalsIgnoreCase(fieldType)) {
					isRowError = checkNumberFormat(formId, billFieldId, csvCellInfos, cellInfo, cellValue) || isRowError;
					if (isRowError) {
						csvRowInfo.setError(true);
						continue;
					}
				}
				
				// Reference fields are resolved here so that refBillId is ready for
				// convertDataToDynamicObject.
				if (CustomImportHelper.isRefBill(fieldType)) {
					isRowError = checkRefBill(formId, csvCellInfos, billFieldId, fieldMatchConfig, cellInfo, cellValue) || isRowError;
					if (isRowError) {
						csvRowInfo.setError(true);
						continue;
					}
				}
				
				if ("combo".equalsIgnoreCase(fieldType)) {
					isRowError = checkCombo(formId, csvCellInfos, billFieldId, fieldMatchConfig, cellInfo, cellValue, isDataAutoCollect) || isRowError;
					if (isRowError) {
						csvRowInfo.setError(true);
					}
				}
			}
		}
	}
	
	/**
	 * 校验图片
	 * @param csvCellInfos
	 * @param csvCellInfo
	 * @param cellValue
	 * @return
	 */
	private static boolean checkImage(List<CsvCellInfo> csvCellInfos, CsvCellInfo csvCellInfo, String cellValue) {
		boolean isCellError = false;
		// Only a blank value passes; any text is treated as an invalid image.
		if (StringUtils.isNotBlank(cellValue)) {
			String cellErrMsg = "图片格式错误";
			buildCellErrMsg(csvCellInfos, csvCellInfo, cellErrMsg);
			isCellError = true;
		}
		return isCellError;
	}
	
	/**
	 * 校验日期类型格式
	 * @param csvCellInfos
	 * @param fieldMatchConfig
	 * @param csvCellInfo
	 * @param cellValue
	 * @return
	 */
	private static boolean checkDateFormat(List<CsvCellInfo> csvCellInfos, Map<String, Object> fieldMatchConfig,
			CsvCellInfo csvCellInfo, String cellValue) {
		boolean isCellError = false;
		try {
			// loopParse either returns a date or throws. The date is re-rendered in the field's
			// configured format and replaces the cell text, so the preview and the later import
			// see the normalized value.
			Date date = DateTimeUtils.loopParse(cellValue);
			String formatString = DateTimeUtils.getFormatString((String) fieldMatchConfig.get("formatType"));
			String dateStr = (new SimpleDateFormat(formatString)).format(date);
			csvCellInfo.setCellValue(dateStr);
		} catch (Exception e) {
			String cellErrMsg = "日期格式错误";
			buildCellErrMsg(csvCellInfos, csvCellInfo, cellErrMsg);
			isCellError = true;
		}
		return isCellError;
	}
	
	/**
	 * 校验数值类型格式
	 * @param formId
	 * @param billFieldId
	 * @param csvCellInfos
	 * @param csvCellInfo
	 * @param cellValue
	 * @return
	 */
	private static boolean checkNumberFormat(String formId, String billFieldId, List<CsvCellInfo> csvCellInfos,
			CsvCellInfo csvCellInfo, String cellValue) {
		boolean isCellError = false;
		String cellErrMsg = "";
		try {
			// Parsing only tests the syntax; BigDecimal also accepts forms such as 1E3.
			new BigDecimal(cellValue);
		} catch (NumberFormatException e) {
			cellErrMsg = "数值格式错误";
			buildCellErrMsg(csvCellInfos, csvCellInfo, cellErrMsg);
			isCellError = true;
		}
		
		// The range check runs only when parsing succeeded.
		if (StringUtils.isBlank(cellErrMsg)) {
			DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(formId).getProperties();
			IDataEntityProperty prop = properties.get(billFieldId);
			BigDecimal decimal = new BigDecimal(cellValue);
			// Integer digits are precision minus scale. For 12345.678 that is 8 - 3 = 5 integer
			// digits and 3 decimals, which fails a field whose precision is below 5 or whose scale
			// is below 3. The casts assume every number field is a NoCodeDecimalProp.
			int integerCheck = decimal.precision() - decimal.scale();
            int precision = ((NoCodeDecimalProp) prop).getPrecision();
            int decimalCheck = decimal.scale();
            int scale = ((NoCodeDecimalProp) prop).getScale();
			if (integerCheck > precision || decimalCheck > scale) {
				cellErrMsg = "精度超出限制";
				buildCellErrMsg(csvCellInfos, csvCellInfo, cellErrMsg);
				isCellError = true;
			}
		}
		return isCellError;
	}
	
	/**
	 * 校验关联表单ID
	 * @param formId 
	 * @param csvCellInfos
	 * @param billFieldId
	 * @param fieldMatchConfig
	 * @param csvCellInfo
	 * @param cellValue
	 * @return
	 */
	private static boolean checkRefBill(String formId, List<CsvCellInfo> csvCellInfos, String billFieldId,
			Map<String, Object> fieldMatchConfig, CsvCellInfo csvCellInfo, String cellValue) {
		
		boolean isCellError = false;
		// billMatchCond must be present in the config; it is the field of the referenced bill that
		// is selected and filtered on below.
		String billMatchCond = fieldMatchConfig.get("billMatchCond").toString();
		String split = "";
		if (fieldMatchConfig.get("split") != null) {
			split = fieldMatchConfig.get("split").toString();
		}
		String[] values = null;
		if (StringUtils.isBlank(split)) {
			values = new String[] { cellValue };
		} else {
			// With a separator, one cell can reference several bills. The separator goes through
			// quoteReplacement before it is used as the split pattern.
			values = cellValue.split(CustomImportHelper.quoteReplacement(split));
		}
		
		// 根据关联字段加载关联单据某字段集合
		INoCodeRefBillProp property = (INoCodeRefBillProp) EntityMetadataCache.getDataEntityType(formId).getProperty(billFieldId);
		String billEntityNumber = property.getBillEntityNumber();
		// Loads all candidates in one query with an in filter; the result is keyed by bill id.
		Object[] condition = CustomImportHelper.transQueryCondition(billMatchCond, values);
		Map<Object, DynamicObject> refBillMap = BusinessDataServiceHelper.loadFromCache(billEntityNumber, "id," + billMatchCond,
				new QFilter[] { new QFilter(billMatchCond, "in", condition) });
		
		// Inverts the result to a match value -> id map; if two bills share a match value, the
		// later entry wins.
		Map<String, String> refBillValues = new HashMap<>(refBillMap.size());
		for (Map.Entry<Object, DynamicObject> refBill : refBillMap.entrySet()) {
			refBillValues.put(refBill.getValue().getString(billMatchCond), refBill.getKey().toString());
		}
		
		// LinkedHashSet keeps the cell's order and collapses duplicate references. For example,
		// split "," and cell "A,B,A" with A=11 and B=12 give refBillId "11,12".
		Set<String> refBillIds = new LinkedHashSet<>();
		for (String refBillValue : values) {
			if (!refBillValues.containsKey(refBillValue)) {
				String cellErrMsg = "关联表单不存在";
				buildCellErrMsg(csvCellInfos, csvCellInfo, cellErrMsg);
				isCellError = true;
				// Stops at the first unknown value; ids found before it are still stored below.
				break;
			} else {
				refBillIds.add(refBillValues.get(refBillValue));
			}
		}
		
		if (refBillIds.size() <= values.length) {
			csvCellInfo.setRefBillId(String.join(",", refBillIds));
		}
		
		return isCellError;
	}
	
	/**
	 * 校验选择框类型和数据
	 * @param formId
	 * @param csvCellInfos
	 * @param billFieldId
	 * @param fieldMatchConfig
	 * @param csvCellInfo
	 * @param cellValue
	 * @param isDataAutoCollect
	 * @return
	 */
	private static boolean checkCombo(String formId, List<CsvCellInfo> csvCellInfos, String billFieldId,
			Map<String, Object> fieldMatchConfig, CsvCellInfo csvCellInfo, String cellValue, boolean isDataAutoCollect) {
		boolean isCellError = false;
		String split = "";
		if (fieldMatchConfig.get("split") != null) {
			split = fieldMatchConfig.get("split").toString();
		}
		
		// Options are keyed by the text expected in the cell, and the mapped value is what gets
		// stored.
		Map<String, String> selectValues = CustomImportHelper.getSelectValues(formId, billFieldId);
		String[] comboValues;
		if (StringUtils.isBlank(split)) {
			comboValues = new String[] { cellValue };
		} else {
			comboValues = cellValue.split(CustomImportHelper.quoteReplacement(split));
		}
		
		// The HashSet drops duplicates and does not keep the cell's order.
		Set<String> existSelectVals = new HashSet<>();
		for (String comboValue : comboValues) {
			// An unknown value is an error unless auto collection is on. In that case the value is
			// kept URL-encoded, or raw if encoding throws. The loop does not stop at an error, so
			// every value is checked.
			if (!selectValues.containsKey(comboValue)) {
				if (!isDataAutoCollect) {
					String cellErrMsg = "选项不存在";
					buildCellErrMsg(csvCellInfos, csvCellInfo, cellErrMsg);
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
		csvCellInfo.setSelectValue(String.join(",", existSelectVals));
		csvCellInfo.setDataAutoOptions(isDataAutoCollect);
		
		return isCellError;
	}
	

	/**
	 * 构建错误信息，错误cell所在行的“标签”加上错误
	 * @param csvCellInfos
	 * @param csvCellInfo
	 * @param cellErrMsg		
	 */
	private static void buildCellErrMsg(List<CsvCellInfo> csvCellInfos, CsvCellInfo csvCellInfo, String cellErrMsg) {
		// Marks the cell and sets the row's last cell, the tag appended by buildImportPreviewData,
		// to the error label; the caller flags the row itself.
		csvCellInfo.setError(true);
		csvCellInfo.setErrMessage(cellErrMsg);
		csvCellInfos.get(csvCellInfos.size() - 1).setCellValue("错误");
	}
	
	/**
	 * 转换数据为实体对象
	 * @param csvDataInfo 导入数据
	 * @param formId	单据标识
	 */
	public static List<DynamicObject> convertDataToDynamicObject(CsvDataInfo csvDataInfo, String formId) {
		// Builds one entity per row, in row order. Rows with a billId, set in replace mode, load
		// the existing bill, so fields not mapped from the CSV keep their stored values. Other
		// rows start from a new object.
		List<DynamicObject> billObjs = new LinkedList<>();

		List<CsvCellInfo> headCellInfoList = csvDataInfo.getImportHead().getCellInfos();
		DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(formId).getProperties();
		for (CsvRowInfo csvRowInfo : csvDataInfo.getImportRows()) {
			String billId = csvRowInfo.getBillId();
			DynamicObject dyObj = null;
			if (StringUtils.isNotBlank(billId)) {
				dyObj = BusinessDataServiceHelper.loadSingle(billId, formId);
			} else {
				dyObj = BusinessDataServiceHelper.newDynamicObject(formId);
			}
			
			for(CsvCellInfo cellInfo : csvRowInfo.getCellInfos()) {
				// Collects the fields whose head cell shares this cell's seq. Cells without a
				// matching head cell, and head cells without a field id, contribute nothing.
				List<String> sameCellMappingId = new ArrayList<String>();
				for (CsvCellInfo csvHeadCellInfo : headCellInfoList) {
					if (StringUtils.equals(csvHeadCellInfo.getSeq(), cellInfo.getSeq())) {
						sameCellMappingId.add(csvHeadCellInfo.getBillFieldId());
					}
				}
				if (CollectionUtil.isEmpty(sameCellMappingId)) {
					continue;
				}
				
				// 对同一列匹配的字段进行处理
				for (String billFieldId : sameCellMappingId) {
					if (StringUtils.isBlank(billFieldId)) {
						continue;
					}
					
					IDataEntityProperty prop = properties.get(billFieldId);
					String fieldType = CustomImportHelper.getDataType(prop);
					String fieldValue = cellInfo.getCellValue();
					
					// Reference, date and combo fields take the values prepared during validation
					// rather than the raw cell text.
					if (CustomImportHelper.isRefBill(fieldType)) {
						String refBillId = cellInfo.getRefBillId();
						dyObj.set(billFieldId, refBillId);
						continue;
					}
					
					if ("date".equalsIgnoreCase(fieldType)) {
						try {
							Date date = DateTimeUtils.loopParse(fieldValue);
							dyObj.set(billFieldId, date);
							continue;
						} catch (Exception e) {
							// An unparsable date is logged, and the field keeps whatever value the
							// loaded or new object already had.
							log.warn(e);
							continue;
						}
					}
					
					if ("combo".equalsIgnoreCase(fieldType)) {
						String selectValue = cellInfo.getSelectValue();
						dyObj.set(billFieldId, selectValue);
						continue;
					}
					
					// A blank decimal is stored as null rather than as an empty string.
					if (prop instanceof NoCodeDecimalProp
							&& StringUtils.isBlank(fieldValue)) {
						dyObj.set(billFieldId, null);
						continue;
					}
					
					dyObj.set(billFieldId, fieldValue);
				}
			}
			
			// 设置创建人和修改人默认值
			for (IDataEntityProperty property : properties) {
				if ((property instanceof NoCodeCreatorProp) || (property instanceof NoCodeModifierProp)) {
					if (null == dyObj.get(property.getName())) {
						dyObj.set(property.getName(), RequestContext.get().getCurrUserId());
					}
				}
			}
			billObjs.add(dyObj);
		}

		return billObjs;
	}
	
	/**
	 * 构建导入校验失败的报告，记录行错误信息
	 * <p> 根据错误消息和行的索引构造
	 * @param operationResult 
	 * @param importData 
	 * @param formId 
	 */
	public static String buildErrorReport(CsvDataInfo importData, OperationResult operationResult, String formId) {
		List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
		List<CsvRowInfo> importRows = importData.getImportRows();
		List<CsvRowInfo> errorImportRows = new LinkedList<>();
		for(IOperateInfo errorInfo : allErrorOrValidateInfo) {
			// Each error is cast to OperateErrorInfo to read its data entity index.
			OperateErrorInfo opError = (OperateErrorInfo) errorInfo;
			int dataEntityIndex = opError.getDataEntityIndex();
			String errMessage = errorInfo.getMessage();
			// The index is counted from the end of importRows. With 5 rows, data entity index 0
			// maps to row 4 and index 4 maps to row 0; results outside the list are skipped.
			int index = importRows.size() - 1 - dataEntityIndex;
			if (index < 0 ||  index >= importRows.size()) {
				continue;
			}
			
			CsvRowInfo curErrorRow = importRows.get(index);
			// A row hit by several errors is added once per error and keeps the last message.
			curErrorRow.setRowErrMsg(errMessage);
			errorImportRows.add(curErrorRow);
		}
		
		return buildCsv(importData.getImportHead(), errorImportRows, formId);
	}
	
	/**
	 * 构建csv报告
	 * <p> 错误提示在第一列
	 * @param csvHead
	 * @param errorImportRows
	 * @return
	 */
	private static String buildCsv(CsvRowInfo csvHead, List<CsvRowInfo> errorImportRows, String formId) {

		// Writes the head titles and the rows as a GBK-encoded CSV with an extra first column for
		// each row's error message. It then uploads the file and returns what
		// CustomImportHelper.upload returns.
		File csvFile = null;
		FileInputStream fis = null;
		PrintWriter printWriter = null;
		CSVPrinter csvPrinter = null;
		try {
			// 文件名
			String fileName = generateErrorReportName(formId) + ".csv";
			// The generated report name becomes the temp file prefix; the file lasts only until
			// the finally block deletes it.
			csvFile = File.createTempFile(fileName, "csv", null);
			printWriter = new PrintWriter(csvFile, "gbk");

			List<String> headNameList = csvHead.getCellInfos().stream().map(CsvCellInfo::getCellValue)
					.collect(Collectors.toList());
			// The error column is inserted at position 0 in both the header and each row, so the
			// data columns shift right by one.
			headNameList.add(0, "错误描述");
			String[] headNames = headNameList.toArray(new String[0]);
			csvPrinter = CSVFormat.EXCEL.withHeader(headNames).print(printWriter);

			for (CsvRowInfo csvRowInfo : errorImportRows) {
				List<String> perRow = csvRowInfo.getCellInfos().stream().map(CsvCellInfo::getCellValue)
						.collect(Collectors.toList());
				perRow.add(0, csvRowInfo.getRowErrMsg());
				csvPrinter.printRecord(perRow);
			}
			// Flushing before the file is reopened makes the uploaded stream include every record.
			csvPrinter.flush();

			fis = new FileInputStream(csvFile);
			return CustomImportHelper.upload(fileName, fis);
		} catch (Exception e) {
			log.debug("buildErrorReport failed", e);
			throw new KDBizException("生成导入错误文件失败");
		} finally {
			// Streams are closed and the temp file is deleted on both success and failure.
			FileSecurityUtil.safeClose(fis);
			FileSecurityUtil.safeDeleteFile(csvFile);
			FileSecurityUtil.safeClose(printWriter);
			FileSecurityUtil.safeClose(csvPrinter);
		}
	
	}
	
	/**
	 * 生成错误报告名字
	 * @param formId
	 * @return
	 */
	private static String generateErrorReportName(String formId) {
		// Combines the form's localized caption with the current time to the minute. For a caption
		// Orders, the name is 【Orders】导入错误报告v followed by twelve yyyyMMddHHmm digits.
		FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
		String formName = formConfig.getCaption().getLocaleValue();
		String dateStr = (new SimpleDateFormat("yyyyMMddHHmm")).format(new Date());
		return String.format("【%s】导入错误报告v%s", new Object[] { formName, dateStr});
	}
}
