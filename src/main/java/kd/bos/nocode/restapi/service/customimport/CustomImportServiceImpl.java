/*
 * Backs a multi-step REST endpoint that imports an Excel sheet or a CSV file into a no-code form,
 * with the path segment after "/customimport" choosing the step. Excel reads go through
 * createPreviewData, which replaces the shared ctx field with a new CustomImportContext; callers
 * then read ctx's total count, so that read must follow the call. The import preview validates up
 * to 1000 rows through the helpers and caches the result for one hour under a key built from the
 * URL, sheet and zero-based row and column. It also sets the static isImportDataError flag through
 * the prompt builders. The import step re-reads the rows, checks the record limit, enables the
 * form, saves, writes observed select values back into the form metadata, and always clears caches
 * in a finally block.
 */
package kd.bos.nocode.restapi.service.customimport;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.metadata.entity.field.CustomSelectContent;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeSelectItemField;
import kd.bos.nocode.ext.metadata.entity.field.SelectItem;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.customimportresult.RestApiCustomImportResult;
import kd.bos.nocode.restapi.api.result.customimportresult.RestApiImportPreviewResult;
import kd.bos.nocode.restapi.api.result.customimportresult.RestApiPropertyConfigResult;
import kd.bos.nocode.restapi.api.result.customimportresult.RestApiSheetResult;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.customimport.csv.CsvImportHelper;
import kd.bos.nocode.restapi.service.customimport.csv.NoCodeCsvReader;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvCellInfo;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvDataInfo;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvRowInfo;
import kd.bos.nocode.restapi.service.customimport.mapping.CellMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.ExcelRowMappingInformation;
import kd.bos.nocode.utils.ColorUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.URLCodecUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;

/**
 * 让功能人员自定义导入的接口
 */
public class CustomImportServiceImpl implements SaveRestApiService {
	private static final Log log = LogFactory.getLog(CustomImportServiceImpl.class);
	private static final String REGEX = "/customimport/?";
	/**
	 * Matched with find(), so the marker can appear anywhere in the path, with or without a
	 * trailing slash.
	 */
	private static final Pattern PATTERN = Pattern.compile(REGEX);

	private static final String FORMID = "formId";
	public static final String FILEURL = "fileUrl";
	public static final String SHEETNAME = "sheetName";
	private static final String FIELDTYPE = "fieldType";
	/**
	 * Prefix of the cache key under which a local temporary file path is stored per file URL;
	 * clear() reads it to delete that file.
	 */
	private static final String TEMP_LOCAL_DIR = "CUSTOM_IMPORT_TEMPFILE_PATH:";
	/**
	 * Middle segment of the Excel preview cache key, in the form url + this + sheetName +
	 * "_row_R_col_C" with zero-based R and C.
	 */
	private static final String PREVIEW_DATA = "_nocode_preview_data_";
	/**
	 * Middle segment of the cache key, in the form url + this + formId, that holds a serialized
	 * field-config list.
	 */
	private static final String FORM_CONFIG = "nocode_customimport_form_config_by_";
	private static final String EXCEL_HEAD = "importHead";
	private static final String EXCEL_ROW = "importRows";
	/**
	 * Key of the cell in each Excel row map whose value tells a replacing row from an added row in
	 * buildPromptMessage.
	 */
	private static final String ROW_TAG = "rowTag";
	/**
	 * Static, so one value is shared by every instance and request; it holds the outcome of the
	 * most recent prompt build.
	 */
	private static boolean isImportDataError = false;


	/**
	 * Overwritten by every createPreviewData call; getSheet, dataPreview and importPreview read
	 * its total count right after that call.
	 */
	private CustomImportContext ctx;

	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("NOCODE_CUSTOM_IMPORT", new DistributeCacheHAPolicy(true, true));

	protected static ThreadPool threadPool = ThreadPools.newCachedThreadPool("CustomImportServiceThreadPool", 2, 6);
	/**
	 * 缓存csv预览数据的redis
	 */
	private static final DistributeSessionlessCache csvInfoCacheInRedis = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("NOCODE_CSV_IMPORT", new DistributeCacheHAPolicy(true, true));


	@Override
	public boolean match(String path) {
		// Any path containing "/customimport" is claimed by this service.
		return PATTERN.matcher(path).find();
	}

	/**
	 * 获取请求路径中/customimport后面的动作标志
	 * @param param 服务的数据参数
	 * @return 返回动作标志，没有时返回空字符串
	 */
	private String getAction(RestApiSaveParam param) {
		String url = param.getRequest().getUrl();
		// Uses the same regex as PATTERN; "a/customimport/getsheet" gives ["a", "getsheet"], while
		// "a/customimport" gives ["a"] because trailing empty strings are dropped, so the action
		// stays empty.
		String[] split = url.split("/customimport/?");
		String action = "";
		if (split.length > 1) {
			action = split[1];
		}
		return action;
	}

	@Override
	public RestApiServiceData execute(RestApiSaveParam param) {
		String action = getAction(param);
		// An empty or unrecognised action falls to the default branch and throws a
		// RestApiException.
		switch (action) {
			case "getsheet":
				return getSheet(param);
			case "datapreview":
				return dataPreview(param);
			case "getpropertyconfig":
				return getPropertyConfig(param);
			case "impreview":
				return importPreview(param);
			case "dataimport":
				return importData(param);
			case "clear":
				return clear(param);
			default:
				throw new RestApiException("unknown request");
		}
	}


	/**
	 * 获取sheet名列表和数据改为前10行数据
	 * */
	private RestApiServiceData<RestApiSheetResult> getSheet(RestApiSaveParam param) {
		long start = System.currentTimeMillis();
		// Only the first entry of the data list is read, and it must be a string-keyed map of
		// import parameters.
		Map<String, Object> importParam = (Map<String, Object>) (param.getDataList().get(0));
		String url = importParam.get(FILEURL).toString();
		// Only the exact value "csv" picks the CSV path; a missing or different fileType is read
		// as Excel.
		boolean isCsv = "csv".equals(importParam.get("fileType"));
		RestApiResponse<RestApiSheetResult> response = new RestApiResponse();

		RestApiSheetResult restApiSheetResult = new RestApiSheetResult();
		if (isCsv) {
			// CSV reader coordinates are zero-based: start at row 0 and column 0, page size 10,
			// first page.
			CsvDataInfo previewData = NoCodeCsvReader.getPreviewDataByCsv(url, 0, 0, 10, 1);
			restApiSheetResult.setPreviewData(previewData);
			restApiSheetResult.setTotalCount(previewData.getTotalRow());
		} else {
			List<String> sheetNames = NoCodeExcelReader.getSheetName(url);
			// Only the first sheet is previewed; row and column 1 are one-based and become 0
			// inside createPreviewData.
			Map<String, List<ExcelRowMappingInformation>> previewData = this.createPreviewData(url, sheetNames.get(0), 1, 1, 10, 1);
			restApiSheetResult.setSheetNames(sheetNames);
			restApiSheetResult.setPreviewData(previewData);
			// Valid only because createPreviewData has just replaced ctx for this same read.
			restApiSheetResult.setTotalCount(ctx.getTotalCount());
		}
		response.setData(restApiSheetResult);
		return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
	}

	/**
	 * 返回指定Sheet中第一行为标题，从第二行开始的固定行数的数据
	 * */
	private RestApiServiceData<RestApiSheetResult> dataPreview(RestApiSaveParam param) {
		long start = System.currentTimeMillis();
		Map<String, Object> importParam = (Map<String, Object>) (param.getDataList().get(0));
		String url = importParam.get(FILEURL).toString();
		// Concatenating with "" accepts either a number or a string; a missing key yields "null"
		// and a NumberFormatException.
		int row = Integer.parseInt(importParam.get("row") + "");
		int col = Integer.parseInt(importParam.get("col") + "");
		int pageSize = Integer.parseInt(importParam.get("pageSize") + "");
		int pageNo = Integer.parseInt(importParam.get("pageNo") + "");
		boolean isCsv = "csv".equals(importParam.get("fileType"));
		RestApiSheetResult restApiSheetResult = new RestApiSheetResult();
		RestApiResponse<RestApiSheetResult> response = new RestApiResponse();
		if (isCsv) {
			// The CSV reader takes zero-based positions, so one is subtracted here; the Excel
			// branch passes one-based values and createPreviewData subtracts instead.
			CsvDataInfo previewData = NoCodeCsvReader.getPreviewDataByCsv(url, row - 1, col - 1, pageSize, pageNo);
			restApiSheetResult.setPreviewData(previewData);
			restApiSheetResult.setTotalCount(previewData.getTotalRow());
		}else {
			String sheetName = importParam.get(SHEETNAME).toString();
			Map<String, List<ExcelRowMappingInformation>> previewData = this.createPreviewData(url, sheetName, row, col, pageSize, pageNo);
			restApiSheetResult.setPreviewData(previewData);
			restApiSheetResult.setTotalCount(ctx.getTotalCount());
		}
		response.setData(restApiSheetResult);
		return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
	}

	private Map<String, List<ExcelRowMappingInformation>> createPreviewData(String url, String sheetName, int row, int col, int pageSize, int pageNo) {
		// Converts one-based input to zero-based, e.g. row 3 becomes 2; zero or negative values
		// pass through unchanged.
		if (row > 0) {
			row -= 1;
		}
		if (col > 0) {
			col -= 1;
		}
		// A fresh context per read, so earlier preview state is never carried into a new request.
		ctx = new CustomImportContext(url, sheetName, row, col, pageSize, pageNo);
		CustomSheetHandler customSheetHandler = new CustomSheetHandler(ctx, row, col);
		// The result is read back from ctx once the reader returns, so the reader and handler are
		// what fill the context's preview data and total count.
		NoCodeExcelReader.getPreviewData(url, sheetName, customSheetHandler, ctx);
		return ctx.getPreviewData();
	}

	/**
	 * 结合表单配置比对预览的数据，返回数据对影字段的必填要求和类型
	 * */
	private RestApiServiceData<List<RestApiPropertyConfigResult>> getPropertyConfig(RestApiSaveParam param) {
		long start = System.currentTimeMillis();
		Map<String, Object> importParam = (Map<String, Object>) (param.getDataList().get(0));
		String formId = importParam.get(FORMID).toString();
		String url = importParam.get(FILEURL).toString();
		// Cast, not parsed, so "isBack" must arrive as a Boolean; a string or missing value fails
		// here.
		boolean isBack = (boolean) importParam.get("isBack");
		boolean isCsv = "csv".equals(importParam.get("fileType"));
		int row = Integer.parseInt(importParam.get("row") + "");
		int col = Integer.parseInt(importParam.get("col") + "");
		if (isBack) {
			if (isCsv) {
				// Going back drops the cached preview at the same zero-based position the preview
				// step uses, e.g. row 2 and col 1 become "_row_1_col_0".
				csvInfoCacheInRedis.remove(url + "_row_" + (row - 1) + "_col_" + (col - 1));
			} else {
				String sheetName = importParam.get(SHEETNAME).toString();
				cache.remove(url + PREVIEW_DATA + sheetName + "_row_" + (row - 1) + "_col_" + (col - 1));
			}
		}
		RestApiResponse<List<RestApiPropertyConfigResult>> response = new RestApiResponse();
		// A cached config for this file and form is returned as is; otherwise a fresh one is built
		// and returned without being stored here.
		String cacheFormConfigStr = (String) cache.get(url + FORM_CONFIG + formId);
		if (cacheFormConfigStr != null) {
			List<RestApiPropertyConfigResult> cachePerpropConfig = SerializationUtils.fromJsonStringToList(cacheFormConfigStr, RestApiPropertyConfigResult.class);
			response.setData(cachePerpropConfig);
			return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
		}
		List<RestApiPropertyConfigResult> perpropConfig = CustomImportHelper.buildRestApiPropertyConfigResults(formId, url);
		response.setData(perpropConfig);
		return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
	}

	private RestApiServiceData<RestApiImportPreviewResult> importPreview(RestApiSaveParam param) {
		long start = System.currentTimeMillis();
		Map<String, Object> importParam = (Map<String, Object>) (param.getDataList().get(0));
		String url = importParam.get(FILEURL).toString();
		String formId = importParam.get(FORMID).toString();
		int row = Integer.parseInt(importParam.get("row") + "");
		int col = Integer.parseInt(importParam.get("col") + "");
		int amount = Integer.parseInt(importParam.get("pageSize") + "");
		int page = Integer.parseInt(importParam.get("pageNo") + "");
		// When false, validation and caching are skipped and only the requested page is returned.
		boolean isNeedMsg = (boolean) importParam.get("isNeedMsg");
		String sheetName = "";
		boolean isCsv = "csv".equals(importParam.get("fileType"));
		RestApiResponse<RestApiImportPreviewResult> response = new RestApiResponse();
		RestApiImportPreviewResult restApiImportPreviewResult = new RestApiImportPreviewResult();
		boolean isUpdate = (boolean) importParam.get("isUpdate");
		// Both "updateCond" and "config" arrive as JSON strings and are parsed into a list of
		// condition names and a per-field map.
		List<String> updateConditions = (List<String>) SerializationUtils.fromJsonString(importParam.get("updateCond").toString(), List.class);
		Map<String, Map<String, Object>> config = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(importParam.get("config").toString(), Map.class);
		if (isNeedMsg) {
			String promptMessage;
			if (isCsv) {
				// Validation always covers the first page of 1000 rows, whatever page the client
				// asked for.
				CsvDataInfo csvPreviewData = NoCodeCsvReader.getPreviewDataByCsv(url, row - 1, col - 1, 1000, 1);
				CsvDataInfo csvDataInfo;
				try {
					csvDataInfo = CsvImportHelper.buildImportPreviewData(formId, url, csvPreviewData, isUpdate, updateConditions, config);
				} catch (KDBizException e) {
					// A business error from the helper becomes a failed response with code "-1"
					// and the helper's message, and nothing is cached.
					return RestApiServiceData.ofFalse("-1", e.getMessage(), response, System.currentTimeMillis() - start);
				}
				// 覆存到缓存，导入用
				cache.put(url + "_row_" + (row - 1) + "_col_" + (col - 1), SerializationUtils.toJsonString(csvDataInfo), 1, TimeUnit.HOURS);
				promptMessage = buildCsvPromptMessage(csvDataInfo, row);
			}else {
				Map<String, List<ExcelRowMappingInformation>> previewData = null;
				sheetName = importParam.get(SHEETNAME).toString();
				previewData = this.createPreviewData(url, sheetName, row, col, 1000, 1);
				Map<String, List<ExcelRowMappingInformation>> importpreviewData;
				try {
					importpreviewData = CustomImportHelper.buildImportPreviewData(formId, url, previewData, isUpdate, updateConditions, config);
				} catch (KDBizException e) {
					return RestApiServiceData.ofFalse("-1", e.getMessage(), response, System.currentTimeMillis() - start);
				}
				// 覆存到缓存，导入用
				cache.put(url + PREVIEW_DATA + sheetName + "_row_" + (row - 1) + "_col_" + (col - 1), SerializationUtils.toJsonString(importpreviewData), 1, TimeUnit.HOURS);
				promptMessage = buildPromptMessage(importpreviewData, row);
			}

			restApiImportPreviewResult.setPromptMessage(promptMessage);
			// Reads the static flag that the prompt builder called just above has set.
			restApiImportPreviewResult.setImportDataError(CustomImportServiceImpl.isImportDataError);

		}
		// A second, independent read serves the requested page; on Excel it replaces ctx again, so
		// the total count comes from this read.
		if (isCsv) {
			CsvDataInfo csvDataInfo = NoCodeCsvReader.getPreviewDataByCsv(url, row - 1, col - 1, amount, page);
			restApiImportPreviewResult.setImportpreviewData(csvDataInfo);
			restApiImportPreviewResult.setTotalCount(csvDataInfo.getTotalRow());
		}else{
			sheetName = importParam.get(SHEETNAME).toString();
			Map<String, List<ExcelRowMappingInformation>> importpreviewData = this.createPreviewData(url, sheetName, row, col, amount, page);
			restApiImportPreviewResult.setImportpreviewData(importpreviewData);
			restApiImportPreviewResult.setTotalCount(ctx.getTotalCount());
		}

		response.setData(restApiImportPreviewResult);
		return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
	}

	/**
	 * 构建导入提示信息
	 * @param importpreviewData 导入预览数据
	 * @return 导入提示
	 */
	private String buildPromptMessage(Map<String, List<ExcelRowMappingInformation>> importpreviewData, int row) {
		// Error rows are counted and their display numbers collected; the other rows count as
		// replaced when their ROW_TAG cell holds the replace marker, and as added otherwise.
		int addCount = 0;
		int updateCount = 0;
		int errorCount = 0;
		List<String> showErrorRowIndex = new ArrayList<>();
		List<Integer> errorRowIndex = new ArrayList<>();
		for (ExcelRowMappingInformation rowMappingInformation : importpreviewData.get(EXCEL_ROW)) {
			if (rowMappingInformation.isError()) {
				errorCount++;
				// Display number is rowSeq - row + 1, e.g. rowSeq "5" with row 2 gives 4; rowSeq
				// must be a numeric string.
				errorRowIndex.add(Integer.parseInt(rowMappingInformation.getRowSeq()) - row + 1);
				// Recomputed on each error row, so only the final grouping over all error numbers
				// is used.
				showErrorRowIndex = transParam(errorRowIndex);
			} else {
				if ("替换".equals(rowMappingInformation.getCellInfos().get(ROW_TAG).getCellValue())) {
					updateCount++;
				} else {
					addCount++;
				}
			}
		}
		String promptMessage;
		if (errorCount > 0) {
			promptMessage = String.format("新增%d条数据，替换%d条数据；\n存在%d条错误数据，错误行号分别是：%s", addCount, updateCount, errorCount, String.join("，", showErrorRowIndex));
			// Sets the shared flag that importPreview then copies into its result.
			CustomImportServiceImpl.isImportDataError = true;
		} else {
			promptMessage = String.format("新增%d条数据，替换%d条数据；", addCount, updateCount);
			CustomImportServiceImpl.isImportDataError = false;
		}
		return promptMessage;
	}

	/**
	 * Same counting as buildPromptMessage, but each CSV row's replace marker sits in its last cell
	 * instead of a keyed cell.
	 */
	private String buildCsvPromptMessage(CsvDataInfo csvDataInfo, int row) {
		int addCount = 0;
		int updateCount = 0;
		int errorCount = 0;
		List<String> showErrorRowIndex = new ArrayList<>();
		List<Integer> errorRowIndex = new ArrayList<>();
		for (CsvRowInfo csvRowInfo : csvDataInfo.getImportRows()) {
			if (csvRowInfo.isError()) {
				errorCount++;
				errorRowIndex.add(Integer.parseInt(csvRowInfo.getRowSeq()) - row + 1);
				showErrorRowIndex = transParam(errorRowIndex);
			} else {
				// Assumes every non-error row has at least one cell; an empty cell list would fail
				// the get at index -1.
				if ("替换".equals(csvRowInfo.getCellInfos().get(csvRowInfo.getCellInfos().size() - 1).getCellValue())) {
					updateCount++;
				} else {
					addCount++;
				}
			}
		}
		String promptMessage;
		if (errorCount > 0) {
			promptMessage = String.format("新增%d条数据，替换%d条数据；\n存在%d条错误数据，错误行号分别是：%s", addCount, updateCount, errorCount, String.join("，", showErrorRowIndex));
			CustomImportServiceImpl.isImportDataError = true;
		} else {
			promptMessage = String.format("新增%d条数据，替换%d条数据；", addCount, updateCount);
			CustomImportServiceImpl.isImportDataError = false;
		}
		return promptMessage;
	}

	/**
	 * 把连续的行号合并成区间，比如[1, 2, 3, 5] 会转成[1~3, 5]
	 * @param params 号列表
	 * @return 转成过的号列表
	 */
	private static List<String> transParam(List<Integer> params) {
		// Insertion-ordered, so ranges come out in input order; each range is keyed by its
		// starting number.
		Map<Integer, String> map = new LinkedHashMap<>();
		// -1 marks "no previous value", so the first number always opens a new entry.
		Integer lastValue = -1;
		Integer startValue = 0;

		for (Integer param : params) {
			if (lastValue >= 0) {
				if (param - lastValue == 1) {
					// Extends the current range by rewriting the entry under its start; tracing
					// [1, 2, 3, 5] gives "1", then "1~2", then "1~3", then "5" as a new entry, so
					// the result is [1~3, 5].
					map.put(startValue, startValue + "~" + param);
				} else {
					map.put(param, param + "");
					startValue = param;
				}

			} else {
				map.put(param, param + "");
				startValue = param;
			}
			lastValue = param;
		}
		Collection<String> collections = map.values();
		ArrayList<String> params1 = new ArrayList<>(collections);
		return params1;
	}


	/**
	 * Splits a list into runs of consecutive integers, e.g. [1, 2, 4] becomes [[1, 2], [4]], and a
	 * single element x becomes [[x]].
	 */
	public static List<List<Integer>> getSerialNumList(List<Integer> list) {

		/** 把连续数字看成1个整颗 */
		/** 保存结果集 */
		List<List<Integer>> resultList = new ArrayList<>();
		/** 保存每一个连续数字 */
		List<Integer> arrList = new ArrayList<>();
		// The first run list is added up front, so resultList's last element is always the run
		// being filled.
		resultList.add(arrList);

		if (list.size() == 1) {
			resultList.get(resultList.size() - 1).add(list.get(0));
		} else {
			for (int i = 0; i < list.size(); i++) {

				Integer nextNum = list.get(i + 1);
				Integer nowNum = list.get(i);

				if (nextNum - nowNum != 1) {
					// A gap closes the current run with the current number and opens a new one,
					// e.g. at 2 before 4 in [1, 2, 4].
					resultList.get(resultList.size() - 1).add(nowNum);
					arrList = new ArrayList<>();
					resultList.add(arrList);
				} else {
					arrList.add(nowNum);
				}

				/** 遍历集合时，跳出最后一个元素的遍历 */
				if (i + 1 == list.size() - 1) {
					// The last number is never reached as nowNum, because the loop stops one
					// short, so it is added here to the current run.
					arrList.add(nextNum);
					break;
				}
			}
		}

		return resultList;
	}


	/**
	 * 数据导入
	 */
	private RestApiServiceData<RestApiCustomImportResult> importData(RestApiSaveParam param) {
		long start = System.currentTimeMillis();
		Map<String, Object> importParam = (Map<String, Object>) (param.getDataList().get(0));
		String formId = importParam.get(FORMID).toString();
		String appId = importParam.get("appId").toString();
		String url = importParam.get(FILEURL).toString();
		String sheetName = "";
		boolean isCsv = "csv".equals(importParam.get("fileType"));
		// Cast to String before parsing, so the value must arrive as a string; a missing value
		// parses as false.
		boolean insertDefaultSelectItem = Boolean.parseBoolean((String)importParam.get("insertDefaultSelectItem"));
		int row = Integer.parseInt(importParam.get("row") + "");
		int col = Integer.parseInt(importParam.get("col") + "");
		RestApiResponse<RestApiCustomImportResult> response = new RestApiResponse();
		RestApiCustomImportResult restApiImportPreviewResult = new RestApiCustomImportResult();
		Map<String, List<ExcelRowMappingInformation>> importData = new HashMap<>();
		CsvDataInfo csvDataInfo = null;
		int total;
		if (isCsv) {
			// Re-reads the first 1000 rows from the file instead of using the preview cached by
			// importPreview.
			csvDataInfo = NoCodeCsvReader.getPreviewDataByCsv(url, row - 1, col - 1, 1000, 1);
			total = csvDataInfo.getImportRows().size();
		} else {
			sheetName = importParam.get(SHEETNAME).toString();
			importData = this.createPreviewData(url, sheetName, row, col, 1000, 1);
			total = importData.get(EXCEL_ROW).size();
		}
		try {
			// A non-blank message means the record limit for the form would be exceeded; the
			// request ends before anything is enabled or saved.
			String sErrorOverRecordMax = NcEntityTypeUtil.checkRecordCount(formId,total);
			if (StringUtils.isNotBlank(sErrorOverRecordMax)) {
				return RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(), sErrorOverRecordMax, response, System.currentTimeMillis() - start);
			}
			// 启用表单
			NoCodeDesignerData designerData = new NoCodeDesignerData();
			// Runs before the save, so the form is enabled whenever an import goes ahead past the
			// limit check.
			designerData.enableForm(appId, formId);
			List<DynamicObject> dynamicObjects = new ArrayList<>();
			if (isCsv) {
				dynamicObjects = CsvImportHelper.convertDataToDynamicObject(csvDataInfo, formId);
			} else {
				dynamicObjects = CustomImportHelper.convertDataToDynamicObject(importData, formId);
			}
			// The converted records are saved in the reverse of their conversion order.
			Collections.reverse(dynamicObjects);
			OperationResult operationResult = CustomImportHelper.saveData(dynamicObjects, formId, appId);
            // Successful primary keys give the success count, which is compared with the number of
            // rows read to choose the message.
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            int succeed = successPkIds.size();
			//把Excel下拉列表回写成CustomSelect选项
			if (isCsv) {
				// Only successfully saved records feed option write-back; CSV passes its header
				// row, Excel passes the first row of the importHead list.
				rebuildSelectItemFieldConfig(formId, successPkIds,insertDefaultSelectItem,null,csvDataInfo.getImportHead());
			} else {
				rebuildSelectItemFieldConfig(formId, successPkIds,insertDefaultSelectItem , importData.get(EXCEL_HEAD).get(0) ,null);
			}

			String msg ;
			if (succeed == total) {
				msg = String.format("成功导入%d条记录", succeed);
				restApiImportPreviewResult.setSuccess(true);
			} else {
				String errReportUrl ;
				msg = String.format("成功导入%d条记录，\n存在%d条错误记录导入失败", succeed, total - succeed);
				if (isCsv) {
					// An error report URL is built only when at least one row failed.
					errReportUrl = CsvImportHelper.buildErrorReport(csvDataInfo, operationResult, formId);
				} else {
					errReportUrl = CustomImportHelper.buildErrorReport(importData, operationResult, sheetName, formId);
				}
				restApiImportPreviewResult.setErrorReportUrl(errReportUrl);
				restApiImportPreviewResult.setSuccess(false);
			}
			restApiImportPreviewResult.setMessage(msg);
			response.setData(restApiImportPreviewResult);
		} finally {
			// Runs even on the early limit return or an exception, so the cached preview for this
			// file and position is always cleared.
			CustomImportHelper.clearCache(formId, url, sheetName, row, col);
		}
		return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
	}

	/**
	 * Exactly one header is used: when headRow is null, csvHeadRow must be non-null.
	 */
	private void rebuildSelectItemFieldConfig(String formId, List<Object> successPkIds , boolean insertDefaultSelectItem , ExcelRowMappingInformation headRow , CsvRowInfo csvHeadRow) {
		Set<String> needAutoAddOptionFields;
		if (null == headRow) {
            needAutoAddOptionFields = csvHeadRow.getCellInfos().stream()
                    .filter(CsvCellInfo::isDataAutoOptions)
                    .map(CsvCellInfo::getBillFieldId)
                    .collect(Collectors.toSet());
		}else {
			// Only fields whose header cell has auto-options enabled are candidates for new select
			// options.
			needAutoAddOptionFields = headRow.getCellInfos().values().stream()
					.filter(CellMappingInformation::isDataAutoOptions)
					.map(CellMappingInformation::getBillFieldId)
					.collect(Collectors.toSet());
		}
		// 加载表单元数据
		FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
		// 获取下拉列表字段id列表
		List<String> selectItemFields = entityMetadata.getItems().stream()
				.filter(element -> element instanceof NoCodeSelectItemField)
				.map(AbstractElement::getKey)
				.filter(needAutoAddOptionFields::contains)
				.collect(Collectors.toList());
		// Returns with no metadata write when none of the form's select fields is flagged.
		if (CollectionUtils.isEmpty(selectItemFields)) {
			return;
		}
		String selectProperties = String.join(",", selectItemFields);
		Map<String, Set<String>> field2DbValues = new HashMap<>(selectItemFields.size());
		// With no saved records no query is run, but the loop below may still insert default
		// options.
		if (CollectionUtils.isNotEmpty(successPkIds)) {
			// 查询下拉列表字段的值，到不重复的数据集合中
			QFilter idsFilter = new QFilter("id", "in", successPkIds);
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("rebuildSelectItemFieldConfig", formId, selectProperties,
					idsFilter.toArray(), null)) {
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					for (String selectItemField : selectItemFields) {
						// A multi-value cell is stored comma-separated, so "a,b" adds both "a" and
						// "b" to that field's set.
						String value = row.getString(selectItemField);
						if (StringUtils.isNotEmpty(value)) {
							Set<String> values = field2DbValues.getOrDefault(selectItemField, new HashSet<>(32));
							String[] splitValues = value.split(",");
							values.addAll(Arrays.asList(splitValues));
							field2DbValues.put(selectItemField, values);
						}
					}
				}
			}
		}
		// 遍历当前表单下的下拉字段
		entityMetadata.getItems().stream()
				.filter(element -> element instanceof NoCodeSelectItemField)
				.map(NoCodeSelectItemField.class::cast)
				.forEach(field -> {
					// 已存在的选项值
					List<String> existValues = field.getCustomContent().getOps().stream()
							.map(SelectItem::getValue)
							.collect(Collectors.toList());
					// 当前下拉列表中，数据库中实际存在的值的字段
					String fieldKey = field.getKey();
					// Only flagged fields were queried; every other select field gets an empty set
					// and can at most receive the default options.
					Set<String> dbValues = field2DbValues.getOrDefault(fieldKey, new HashSet<>(2));
					// 去掉重复的
					dbValues.removeIf(existValues::contains);
					// 把剩余的不是已存在的选项值，设置到下拉字段里面
					if (CollectionUtils.isNotEmpty(dbValues)) {
						// New options are appended after the existing ones, so current option
						// order and colors are kept.
						field.getCustomContent().getOps().addAll(getCustomSelectContentByValues(dbValues));
					} else if (CollectionUtils.isEmpty(existValues) && insertDefaultSelectItem) {
						// 如果原先就没有选项值，设置默认的选项值:选项一、选项二、选项三
						field.setCustomContent(getDefaultCustomSelectContent());
					}
				});
		// Saves both metadata objects whenever any flagged select field exists, even if no option
		// changed.
		MetadataWriter writer = new MetadataWriter("NoCodeModel");
		writer.save(false, new AbstractMetadata[]{formMetadata, entityMetadata});
	}

	/**
	 * Each stored value stays as the option value and its URL-decoded text becomes the label;
	 * colors cycle by index, e.g. with 10 dark colors, item 12 uses index 2. Order follows the
	 * set's iteration order.
	 */
	private List<SelectItem> getCustomSelectContentByValues(Set<String> values) {
		List<String> randomDarkColorList = ColorUtils.getRandomDarkColorList();
		int darkColorListLength = ColorUtils.getDarkColorListLength();
		List<String> valueList = Lists.newArrayList(values);
		List<SelectItem> ops = new ArrayList<>(valueList.size());
		for (int i = 0; i < valueList.size(); i++) {
			int colorIndex = i % darkColorListLength;
			String color = randomDarkColorList.get(colorIndex);
			String value = valueList.get(i);
			SelectItem selectItem = new SelectItem();
			selectItem.setLabel(new LocaleString(URLCodecUtils.decode(value)));
			selectItem.setValue(value);
			selectItem.setBgc(color);
			ops.add(selectItem);
		}
		return ops;
	}

	/**
	 * Builds three fixed options, each a label paired with a fixed encoded value, colored with the
	 * first three dark colors and with background colors switched on.
	 */
	public CustomSelectContent getDefaultCustomSelectContent() {
		List<String> randomDarkColorList = ColorUtils.getRandomDarkColorList();
		SelectItem selectItem1 = new SelectItem();
		selectItem1.setLabel(new LocaleString("选项一"));
		selectItem1.setValue("%E9%80%89%E9%A1%B9%E4%B8%80");
		selectItem1.setBgc(randomDarkColorList.get(0));
		SelectItem selectItem2 = new SelectItem();
		selectItem2.setLabel(new LocaleString("选项二"));
		selectItem2.setValue("%E9%80%89%E9%A1%B9%E4%BA%8C");
		selectItem2.setBgc(randomDarkColorList.get(1));
		SelectItem selectItem3 = new SelectItem();
		selectItem3.setLabel(new LocaleString("选项三"));
		selectItem3.setValue("%E9%80%89%E9%A1%B9%E4%B8%89");
		selectItem3.setBgc(randomDarkColorList.get(2));
		CustomSelectContent customSelectContent = new CustomSelectContent();
		customSelectContent.setBgcSwitch(Boolean.TRUE);
		customSelectContent.setOps(Lists.newArrayList(selectItem1, selectItem2, selectItem3));
		return customSelectContent;
	}

	private RestApiServiceData clear(RestApiSaveParam param) {
		Map<String, Object> importParam = (Map<String, Object>) (param.getDataList().get(0));
		String url = importParam.get(FILEURL).toString();
		String sheetName = importParam.get(SHEETNAME).toString();
		String formId = importParam.get(FORMID).toString();

		// 删除文件
		String tempFilePath = (String) cache.get(TEMP_LOCAL_DIR + url);
		// Only a cached, non-blank path leads to a file delete; a missing entry just skips to the
		// cache removals.
		if (StringUtils.isNotBlank(tempFilePath)) {
			File tempFile = FileUtils.getFile(tempFilePath);
			if (tempFile != null && tempFile.exists()) {
				boolean delete = tempFile.delete();
				if (!delete) {
					// A failed delete is only logged at debug level and does not stop the cache
					// removals.
					log.debug("删除失败");
				}
			}
		}
		cache.remove(TEMP_LOCAL_DIR + url);
		// Removes preview entries only for the two zero-based positions row 0 and row 3 at column
		// 0; entries cached for other positions are not removed here.
		cache.remove(url + PREVIEW_DATA + sheetName + "_row_0_col_0");
		cache.remove(url + PREVIEW_DATA + sheetName + "_row_3_col_0");
		cache.remove(url + FORM_CONFIG + formId);
		return null;
	}


}
