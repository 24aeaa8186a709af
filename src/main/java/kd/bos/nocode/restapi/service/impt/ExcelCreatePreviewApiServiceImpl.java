/*
 * Serves the preview step of the Excel import. It streams the uploaded file from the temp file
 * cache and takes the header row at the requested position in the named sheet. Each header cell
 * becomes a proposed text field, which is changed to decimal or date when the next row's cell is
 * numeric. The proposals are returned together with the importable field types and the app's menu
 * group tree. A row callback fills a shared sheets map, and the header row must be stored before
 * the next row arrives, since the type pass only updates head rows already present.
 */
package kd.bos.nocode.restapi.service.impt;

import com.alibaba.fastjson.JSONObject;
import com.cronutils.utils.StringUtils;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDecimalField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeImportFieldEnum;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 无代码Excel导入创建表单预览接口
 *
 */
public class ExcelCreatePreviewApiServiceImpl implements QueryRestApiService {

    private static final Log logger = LogFactory.getLog(ExcelCreatePreviewApiServiceImpl.class);

    /**
     * Map key shared by getGroups, buildTreeMenu and getChildren to link each group to its parent.
     */
    public static final String PARENT_ID = "parentId";

    private static final String REGEX = "/excel/create/preview?";

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        // Keyed by sheet name. Because handleDataRow drops rows from every other sheet, it holds
        // at most one entry.
        Map<String, Map<String, Object>> sheets = new LinkedHashMap<>(3);
        // 开始时间（毫秒）
        long startTime = System.currentTimeMillis();
        String fileUrl = (String) param.getRequest().getData().get("fileUrl");
        String appId = (String) param.getRequest().getData().get("appId");
        // Row and col arrive as 1-based strings and become 0-based here, so the default "1" gives
        // 0. The cast needs a String, so a numeric value would throw ClassCastException.
        int startRow = Integer.parseInt((String) param.getRequest()
                .getData().getOrDefault("row", "1")) - 1;
        int startCol = Integer.parseInt((String) param.getRequest()
                .getData().getOrDefault("col", "1")) - 1;
        String sheetName = (String) param.getRequest().getData().get("sheetName");

        final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (InputStream in = tempFileCache.getInputStream(fileUrl)) {
            AbstractNoCodeSheetHandler sheetHandler = new AbstractNoCodeSheetHandler() {
                @Override
                public void handleRow(SheetHandler.ParsedRow row) {
                    ExcelCreatePreviewApiServiceImpl.this.handleDataRow(row, sheets, startRow, startCol, sheetName);
                }

                @Override
                public boolean isInterrupt() {
                    // Never interrupting means the whole workbook is read, including other sheets
                    // and rows after the two that are used.
                    return false;
                }
            };
            final ExcelReader reader = new ExcelReader();
            reader.read(in, sheetHandler, false);
        } catch (Exception e) {
            String IMPORT_ERROR = ResManager.loadKDString("导入失败",
                    "ExcelCreatePreviewApiServiceImpl_0", "BOS_NOCODE");
            logger.debug(IMPORT_ERROR, e);
            throw new RestApiException(IMPORT_ERROR);
        }
        // Stays empty when the target sheet or its header row is absent, so sheetData is an empty
        // list and not an error.
        List<Map<String, Object>> rows = new ArrayList<>(sheets.size());
        rows.addAll(sheets.values());
        List<Map<String, String>> importFieldTypes = getImportFieldTypes();
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("importFieldTypes", importFieldTypes);
        resultMap.put("sheetData", rows);
        resultMap.put("groups", getGroups(appId));
        // 结束时间（毫秒)
        long endTime = System.currentTimeMillis();
        return RestApiServiceData.ofTrue(getQueryResponse(Lists.newArrayList(resultMap)), startTime, endTime);
    }

    /**
     * Only menu entries without a formId are treated as groups. Form entries are skipped before
     * the tree is built.
     */
    private List<Map<String, Object>> getGroups(String appId) {
        List<Map<String, Object>> menus = new ArrayList<>(10);
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appId);
        List<AppMenuElement> appMenus = appMetadata.getAppMenus();
        for (AppMenuElement appMenu : appMenus) {
            Map<String, Object> itemMap = new HashMap<>(2);
            String name = appMenu.getName().getLocaleValue();
            String id = appMenu.getId();
            String parentId = appMenu.getParentId();
            String formId = appMenu.getFormId();
            if (StringUtils.isEmpty(formId)) {
                itemMap.put("key", id);
                itemMap.put("title", name);
                itemMap.put(PARENT_ID, parentId);
                menus.add(itemMap);
            }
        }
        return buildTreeMenu(appId, menus);
    }

    /**
     * Roots are the groups whose parentId equals appId, and peek attaches each root's subtree. For
     * example, A with parent app and B with parent A give [A{children:[B{children:[]}]}].
     */
    private List<Map<String, Object>> buildTreeMenu(String appId, List<Map<String, Object>> menus) {
        return menus.stream()
                .filter(menu -> menu.get(PARENT_ID).equals(appId))
                .peek(menu -> menu.put("children", getChildren((String) menu.get("key"), menus)))
                .collect(Collectors.toList());
    }

    /**
     * Recursively collects the groups whose parent is key, scanning the full list at each level,
     * so the depth of the tree follows the depth of the group nesting.
     */
    private List<Map<String, Object>> getChildren(String key, List<Map<String, Object>> menus) {
        return menus.stream()
                .filter(menu -> menu.get(PARENT_ID).equals(key))
                .peek(menu -> menu.put("children", getChildren((String) menu.get("key"), menus)))
                .collect(Collectors.toList());
    }

    /**
     * Lists one type and name pair per enum constant, in declaration order.
     */
    private List<Map<String, String>> getImportFieldTypes() {
        List<Map<String, String>> importFieldTypes = new ArrayList<>(5);
        NoCodeImportFieldEnum[] values = NoCodeImportFieldEnum.values();
        Arrays.stream(values).forEach(e -> {
            Map<String, String> item = new HashMap<>(2);
            item.put("type", e.getType());
            item.put("name", e.getName());
            importFieldTypes.add(item);
        });
        return importFieldTypes;
    }

    /**
     * Sheet names are compared case-insensitively. Columns are kept in the window [startCol,
     * startCol + 150), so col 3 keeps indexes 2 through 151. The removeIf edits the row's own data
     * map.
     */
    private void handleDataRow(SheetHandler.ParsedRow row, Map<String, Map<String, Object>> sheets, int startRow, int startCol,
                               String targetSheetName) {
        String sheetName = row.getSheetName();
        if (!sheetName.equalsIgnoreCase(targetSheetName)) {
            return;
        }
        Map<Integer, String> rowData = row.getData();
        rowData.keySet().removeIf((key) -> key < startCol || key >= startCol + 150);
        // Only two rows matter: the header row at startRow and the row right after it, which
        // supplies the cell types.
        if (row.getRowNum() == startRow) {
            Map<String, Object> sheetData = getSheetData(sheetName, rowData);
            sheets.put(sheetName, sheetData);
        } else if (row.getRowNum() == startRow + 1) {
            parseFieldType(row, sheetName, sheets);
        }
    }

    /**
     * Reads the raw cell types of the row after the header, keyed by column index. Columns whose
     * cell is not numeric keep the default text type.
     */
    private void parseFieldType(SheetHandler.ParsedRow row, String sheetName, Map<String, Map<String, Object>> sheets) {
        Map<String, Object> sheetData = sheets.get(sheetName);
        Map<Integer, SheetHandler.XSSFDataType> types = row.getTypes();
        Map<Integer, JSONObject> styles = row.getStyles();
        // Nothing is stored for the sheet when the header row was not seen, so the type row is
        // ignored.
        if (MapUtils.isEmpty(sheetData)) {
            return;
        }
        List<Map<String, Object>> headRows = (List<Map<String, Object>>) sheetData.get("headRows");
        if (CollectionUtils.isEmpty(headRows)) {
            return;
        }
        headRows.forEach(e -> {
            int index = (int) e.get("index");
            String type = (String) e.get("type");
            SheetHandler.XSSFDataType xssfDataType = types.get(index);
            if (xssfDataType == SheetHandler.XSSFDataType.NUMBER) {
                // Types are lowercased simple class names, in the same form as the
                // "nocodetextfield" default.
                type = NoCodeDecimalField.class.getSimpleName().toLowerCase();
                Object isDate = styles.get(index).get("isDate");
                if (Objects.nonNull(isDate) && (boolean) isDate) {
                    // 如果是日期字段，日期字段比数字字段优先级更高
                    type = NoCodeDateField.class.getSimpleName().toLowerCase();
                }
            }
            e.put("type", type);
        });
    }

    private Map<String, Object> getSheetData(String sheetName, Map<Integer, String> rowData) {
        Map<String, Object> sheetData = new HashMap<>(1);
        sheetData.put("sheetName", sheetName);
        sheetData.put("headRows", getHeadRows(rowData));
        return sheetData;
    }

    private RestApiResponse<RestApiQueryResult> getQueryResponse(List<Map<String, Object>> rows) {
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        RestApiQueryResult result = new RestApiQueryResult();
        response.setData(result);
        result.setRows(rows);
        // The total is the number of result maps, which is one for a preview.
        result.setTotalCount(rows.size());
        return response;
    }

    /**
     * Produces one proposal per kept column, carrying the index, name, number, type and id keys;
     * addField reads name, number, type and id on save. Numbers and ids are random, so two
     * previews of the same sheet give different values.
     */
    private List<Map<String, Object>> getHeadRows(Map<Integer, String> rowData) {
        List<Map<String, Object>> headRows = new ArrayList<>(rowData.size());
        rowData.forEach((index, name) -> {
            String type = "nocodetextfield";
            String number = "nc_" + Uuid8.generateShortUuid().toLowerCase();
            Map<String, Object> headRow = new HashMap<>(4);
            headRow.put("index", index);
            headRow.put("name", name);
            headRow.put("number", number);
            headRow.put("type", type);
            headRow.put("id", Uuid16.create().toString());
            headRows.add(headRow);
        });
        return headRows;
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
