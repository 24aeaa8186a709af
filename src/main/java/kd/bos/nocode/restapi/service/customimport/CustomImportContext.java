/*
 * Carries the state of one spreadsheet read for custom import. The file, sheet, start position and
 * paging are fixed at construction, while the total count, preview rows, merged regions and
 * pictures are filled in as reading goes on. Tenant and account are not stored but read from
 * RequestContext at each call, so they reflect whichever context is current when asked.
 */
package kd.bos.nocode.restapi.service.customimport;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.util.CellRangeAddress;

import kd.bos.context.RequestContext;
import kd.bos.nocode.restapi.service.customimport.mapping.ExcelRowMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.PictureInformation;

/**
 * 自定义导入一次读表的上下文：文件、表格、起始行列、分页，读出的合并单元格、图片与预览数据
 */
public class CustomImportContext {

    private final String url;
    private final String sheetName;
    private final int row;
    private final int col;
    private final int pageSize;
    private final int pageNo;
    /**
     * Stays 0 until setTotalCount is called.
     */
    private int totalCount;
    /**
     * Null until setPreviewData is called, unlike the two collections below.
     */
    private Map<String, List<ExcelRowMappingInformation>> previewData;
    /**
     * Starts as an empty modifiable list so readers can add regions directly; the setter replaces
     * the list as a whole.
     */
    private List<CellRangeAddress> mergedRegions = new ArrayList<>();
    /**
     * LinkedHashSet keeps insertion order; PictureInformation does not override equals, so only
     * the same instance is collapsed.
     */
    private Set<PictureInformation> pictureInformations = new LinkedHashSet<>();

    public CustomImportContext(String url, String sheetName, int row, int col, int pageSize, int pageNo) {
        this.url = url;
        this.sheetName = sheetName;
        this.row = row;
        this.col = col;
        this.pageSize = pageSize;
        this.pageNo = pageNo;
    }

    public String getUrl() {
        return url;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public Map<String, List<ExcelRowMappingInformation>> getPreviewData() {
        return previewData;
    }

    public void setPreviewData(Map<String, List<ExcelRowMappingInformation>> previewData) {
        this.previewData = previewData;
    }

    public List<CellRangeAddress> getMergedRegions() {
        return mergedRegions;
    }

    public void setMergedRegions(List<CellRangeAddress> mergedRegions) {
        this.mergedRegions = mergedRegions;
    }

    public Set<PictureInformation> getPictureInformations() {
        return pictureInformations;
    }

    public void setPictureInformations(Set<PictureInformation> pictureInformations) {
        this.pictureInformations = pictureInformations;
    }

    public String getTenantId() {
        // Looked up at call time, so a context handed to another thread reports that thread's
        // request context.
        return RequestContext.get().getTenantId();
    }

    public String getAccountId() {
        return RequestContext.get().getAccountId();
    }
}
