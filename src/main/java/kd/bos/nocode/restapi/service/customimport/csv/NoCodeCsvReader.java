/*
 * Reads a CSV file from the temporary file cache into a header row plus up to 1000 data rows, each
 * cut at the header's first empty cell and at 150 columns. getPreviewDataByCsv parses once per
 * file and start position and keeps the whole result as JSON in a shared cache for an hour. On
 * every call it passes that result to pagingPreviewData, which returns one page.
 */
package kd.bos.nocode.restapi.service.customimport.csv;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvCellInfo;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvDataInfo;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvRowInfo;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringUtils;

/**
 * 无代码Csv读取工具类
 */
public class NoCodeCsvReader {

    private static final Log log = LogFactory.getLog(NoCodeCsvReader.class);

    /**
     * Shared cache of parsed results, so later pages of the same preview do not reread and reparse
     * the file.
     */
    private static final DistributeSessionlessCache csvInfoCacheInRedis =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("NOCODE_CSV_IMPORT", new DistributeCacheHAPolicy(true, true));


    /**
     * startRow and startCol are zero-based positions of the header row and first column, and
     * pageNo counts from 1. Throws KDBizException when the file cannot be read or parsed.
     */
    public static CsvDataInfo getPreviewDataByCsv(String url, int startRow, int startCol, int pageSize, int pageNo) {
        CsvDataInfo csvDataInfo = new CsvDataInfo();
        // The key depends only on url and start position, so a different page size or page number
        // reuses the same entry.
        String cacheDataStr = (String) csvInfoCacheInRedis.get(url + "_row_" + startRow + "_col_" + startCol);
        if (cacheDataStr != null) {
            csvDataInfo = SerializationUtils.fromJsonString(cacheDataStr, CsvDataInfo.class);
            return pagingPreviewData(pageSize, pageNo, csvDataInfo);
        }
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = tempFileCache.getInputStream(url);
        try {
            CSVParser parser = CSVParser.parse(in, Charset.forName("GBK"), CSVFormat.DEFAULT);
            log.debug("get file available is:" + in.available());
            List<CsvRowInfo> csvRowInfoList = new ArrayList<>();
            List<CSVRecord> csvRecords = parser.getRecords();
            int maxImportRows = 0;
            // Column stop index, first set to the 150-column cap, which the header scan may lower.
            // Example: startCol 2 with an empty header cell at column 6 sets it to 6, so every row
            // keeps columns 2 to 5 as seq 0 to 3.
            int breakColumns = 150 + startCol;
            for (int i = startRow; i < csvRecords.size(); i++) {
                CsvRowInfo csvRowInfo = new CsvRowInfo();
                CSVRecord csvRecord = csvRecords.get(i);
                List<CsvCellInfo> csvCellInfoList = new ArrayList<>();
                int maxImportColumns = 0;
                for (int j = startCol; j < csvRecord.size(); j++) {
                    // Only the header row moves the stop, and the value it sets then holds for all
                    // data rows.
                    if (i == startRow && StringUtils.isEmpty(csvRecord.get(j))) {
                        breakColumns = j;
                    }
                    if (breakColumns <= j) {
                        break;
                    }
                    maxImportColumns++;
                    CsvCellInfo csvCellInfo = new CsvCellInfo();
                    csvCellInfo.setSeq(String.valueOf(j - startCol));
                    csvCellInfo.setCellValue(csvRecord.get(j));
                    csvCellInfoList.add(csvCellInfo);
                    if (maxImportColumns == 150) {
                        break;
                    }
                }
                csvRowInfo.setCellInfos(csvCellInfoList);
                // Offset from startRow, so the header is row 0 and the first data row is 1.
                csvRowInfo.setRowSeq(String.valueOf(i - startRow));
                if (i == startRow) {
                    csvDataInfo.setImportHead(csvRowInfo);
                } else {
                    // The first data row whose kept cells are all empty, or that has no cells,
                    // ends reading, and rows after it are ignored.
                    boolean isNotEmptyRow = csvRowInfo.getCellInfos().stream().anyMatch(item -> StringUtils.isNotEmpty(item.getCellValue()));
                    if (!isNotEmptyRow) {
                        break;
                    }
                    csvRowInfoList.add(csvRowInfo);
                    maxImportRows++;
                    if (maxImportRows == 1000) {
                        break;
                    }
                }
            }
            csvDataInfo.setImportRows(csvRowInfoList);
            // Counts all kept data rows, not one page, and excludes the header.
            csvDataInfo.setTotalRow(csvRowInfoList.size());
            csvInfoCacheInRedis.put(url + "_row_" + startRow + "_col_" + startCol, SerializationUtils.toJsonString(csvDataInfo), 1, TimeUnit.HOURS);
            return pagingPreviewData(pageSize, pageNo, csvDataInfo);
        } catch (Exception e) {
            log.warn(e);
            throw new KDBizException("数据解析失败");
        } finally {
            FileSecurityUtil.safeClose(in);
        }
    }

    /**
     * Returns a new object with the same header and total but only pageSize rows starting at
     * (pageNo-1)*pageSize, so pageNo 2 with pageSize 10 gives rows 10 to 19. A pageNo below 1
     * makes the skip negative, which Stream.skip rejects.
     */
    private static CsvDataInfo pagingPreviewData(int pageSize, int pageNo, CsvDataInfo csvDataInfo) {
        CsvDataInfo pagingData = new CsvDataInfo();
        List<CsvRowInfo> csvRows = csvDataInfo.getImportRows().stream()
                .skip((long) (pageNo - 1) * pageSize).limit(pageSize)
                .collect(Collectors.toList());
        pagingData.setImportHead(csvDataInfo.getImportHead());
        pagingData.setImportRows(csvRows);
        pagingData.setTotalRow(csvDataInfo.getTotalRow());
        return pagingData;
    }

}
