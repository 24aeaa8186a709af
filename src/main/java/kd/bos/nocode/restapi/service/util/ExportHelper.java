/*
 * Runs spreadsheet and attachment exports on a background pool and records each run's status in
 * the export record form. submit stores an ExportContext under a new task id, inserts a
 * "submitted" record and hands a task to the pool. cancel and getProgress look the task up by that
 * id while it runs. The Excel task writes buffered rows into one or more streaming workbooks and
 * uploads each file. The attachment task gathers attachment URLs in batches, zips them and uploads
 * the zip. Both tasks finish by saving a finished, canceled or error record and dropping the
 * context.
 */
package kd.bos.nocode.restapi.service.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.vo.ExportConfig;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.FileNameUtils;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.util.DefaultTempFileCreationStrategy;
import org.apache.poi.util.TempFile;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 创建 异步导出 文件任务
 */
public class ExportHelper {
    /**
     * Shared by every ExportHelper instance, so exports from all callers queue on this one pool.
     */
    private static final ExecutorService pool = ThreadPools.newCachedExecutorService(
            "NoCodeExporter", 3, 6);
    private static final Log logger = LogFactory.getLog(ExportHelper.class);
    /**
     * Maps task id to live context, shared by the submitting thread, the worker and callers of
     * cancel and getProgress. An entry exists from submit until the task's finally block removes
     * it.
     */
    private static final Map<String, ExportContext> contextMap = new ConcurrentHashMap<>();
    private static final String FORM_RECORD = "bos_nocode_export_record";

    /**
     * Data rows per workbook. One file holds at most this many data rows plus the header row,
     * which stays under the xlsx sheet limit of 1,048,576 rows.
     */
    private static final int MAX_BATCH_EXPORT_COUNT = 1040000;
    /**
     * Rows kept in memory before they are filled and flushed; the flush fires at 1001 buffered
     * rows because the test is "greater than".
     */
    private static final int FLUSH_BATCH_COUNT = 1000;
    /**
     * Number of attachment ids gathered before one lookup query is run.
     */
    private static final int FLUSH_BATCH_COUNT_ATT = 100;
    private static final String ATT_ENTITYID = "bd_attachment";

    /**
     * Must be set through setDataSetBuilder before submit, and each task captures the builder
     * current at submit time.
     */
    private DataSetBuilder dataSetBuilder;

    /**
     * Each code is what gets stored in the record's "status" field.
     */
    public enum TaskStatus{
        submit(1),
        finished(2),
        canceled(3),
        error(4);
        int code;

        TaskStatus(int code) {
            this.code = code;
        }

        /**
         * Returns null for a code that matches no constant, for example 0 or 5.
         */
        public static TaskStatus find(int value){
            for (TaskStatus status : TaskStatus.values()) {
                if (status.code == value) return status;
            }
            return null;
        }
    }

    public ExportHelper() {

    }

    public void setDataSetBuilder(DataSetBuilder dataSetBuilder) {
        this.dataSetBuilder = dataSetBuilder;
    }

    /**
     * 提交 异步 导出
     */
    public String submit(ExportConfig config){
        if (dataSetBuilder == null) {
            throw new RestApiException("dataSet constructor can not be null");
        }
        String uuid = UUID.randomUUID().toString();
        ExportContext context = new ExportContext(config);
        contextMap.put(uuid, context);
        //插入单据，根据提交、完成、撤销、错误四个状态可以记录处理过程
        insertRecord(uuid);
        //异步执行
        Runnable runnableTask = config.isAttachmentExport() ?
                new ExportAttachmentTask(dataSetBuilder,uuid,context,config) :
                new ExportExcelTask(dataSetBuilder,uuid,context,config);
        pool.execute(runnableTask);

        return uuid;
    }

    /**
     * The buffer maps entity id to an empty row already placed on the sheet, so sheet order
     * follows the data set even when load returns entities in a different order. All buffered ids
     * are loaded in one call. Each value goes through the config's formatter and is written as a
     * string in a text-format ("@") cell. A value of null leaves the cell blank but still styled.
     */
    private static void save2Sheet(ExportConfig config, Map<Long, SXSSFRow> rowBuff, Map<String, Object> temp, SXSSFWorkbook wb) {
        if (rowBuff.isEmpty()) {
            return;
        }
        Set<Long> pks = rowBuff.keySet();
        MainEntityType type = config.getType();
        DynamicObject[] ds = BusinessDataServiceHelper.load(pks.toArray(), type );
        CellStyle cellStyle = wb.createCellStyle();
        DataFormat format = wb.createDataFormat();
        cellStyle.setDataFormat(format.getFormat("@"));
        for (DynamicObject dy : ds) {
            // The scratch map is cleared for every entity so that a key the formatter skips cannot
            // carry over a value from the previous row.
            temp.clear();
            for (String key : config.getColSeq()) {
                config.getFormatter().format(dy, key, temp);
            }
            Long id = dy.getLong("id");
            SXSSFRow r = rowBuff.get(id);

            for (int i = 0; i < config.getColSeq().size(); i++) {
                String key = config.getColSeq().get(i);
                SXSSFCell cell = r.createCell(i);
                Object value = temp.get(key);
                if (value != null) {
                    cell.setCellValue(value.toString());
                }
                cell.setCellStyle(cellStyle);
            }
        }
    }

    /**
     * Each report method loads the record inserted by insertRecord under the same id and
     * overwrites fields on it, so insertRecord has to have run first.
     */
    private void reportCancel(String uuid) {
        DynamicObject dao = BusinessDataServiceHelper.loadSingle(uuid, FORM_RECORD);
        dao.set("status", TaskStatus.canceled.code);
        SaveServiceHelper.save(new DynamicObject[]{ dao });
    }

    private void reportError(String uuid, String message) {
        DynamicObject dao = BusinessDataServiceHelper.loadSingle(uuid, FORM_RECORD);
        dao.set("status", TaskStatus.error.code);
        // The trace id is taken from the context of the thread that runs this method.
        dao.set("extra", "traceId:" + RequestContext.get().getTraceId() + "\n" + message);
        SaveServiceHelper.save(new DynamicObject[]{ dao });
    }

    /**
     * The URL list is stored as a JSON string; start is the epoch millisecond at which the task
     * began running.
     */
    private void reportSuccess(String uuid, long start, List<String> urls) {
        DynamicObject dao = BusinessDataServiceHelper.loadSingle(uuid, FORM_RECORD);
        dao.set("status", TaskStatus.finished.code);
        dao.set("starttime", start);
        dao.set("endtime", System.currentTimeMillis());
        dao.set("extra", "export success");
        dao.set("urls", SerializationUtils.toJsonString(urls));
        SaveServiceHelper.save(new DynamicObject[]{ dao });
    }

    private void insertRecord(String uuid) {
        DynamicObject dao = BusinessDataServiceHelper.newDynamicObject(FORM_RECORD);
        dao.set("id", uuid);
        dao.set("createrfield", RequestContext.get().getCurrUserId());
        dao.set("status", TaskStatus.submit.code);
        SaveServiceHelper.save(new DynamicObject[]{ dao });
    }

    /**
     * 上传文件
     */
    private String uploadFile(String uuid, String fileName, SXSSFWorkbook wb) throws IOException {
        // Sets the temp-file strategy of the whole POI library on every call, making its temp
        // files go through File.createTempFile.
        TempFile.setTempFileCreationStrategy(new DefaultTempFileCreationStrategy() {
            @Override
            public File createTempFile(String prefix, String suffix) throws IOException {
                return File.createTempFile(prefix, suffix);
            }
        });
        // The file name is the uuid as prefix plus a random part and the suffix "xlsx", with no
        // dot before it; the file only buffers the workbook and is deleted in finally.
        File temp = File.createTempFile(uuid, "xlsx");
        try(
            FileInputStream inStream = new FileInputStream(temp);
            FileOutputStream outStream = new FileOutputStream(temp)
        ) {
            wb.write(outStream);
            FileService service = FileServiceFactory.getAttachmentFileService();
            RequestContext ctx = RequestContext.getOrCreate();
            // 过滤文件名中的“<>:"/\|?*”特殊字符
            fileName = fileName.replace("<", "").replace(">", "").replace(":", "")
                    .replace("\"", "").replace("/", "").replace("\\", "")
                    .replace("|", "").replace("?", "").replace("*", "");
            String path = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(), "nocode", UUID.randomUUID().toString(),fileName);
            String url = service.upload(new FileItem(fileName, path, inStream));
            return url;
        } finally {
            temp.delete();
        }
    }

    /**
     * 撤销导出任务
     */
    public static boolean cancel(String taskId){
        // Returns false once the task has ended, because the context is removed in the task's
        // finally block, and false for an unknown id as well.
        ExportContext context = contextMap.get(taskId);
        if (context != null){
            return context.cancelTask();
        }
        return false;
    }

    /**
     * 获取导出任务进度
     */
    public static double getProgress(String taskId){
        // Also returns 0 after a task finishes, so a finished or failed task cannot be told apart
        // from one that has not started here; the record's status field tells them apart.
        ExportContext context = contextMap.get(taskId);
        if (context != null){
            double progress = context.getProgress();
            return progress;
        }
        return 0;
    }


    /**
     * 导出任务
     */
    public class ExportExcelTask implements Runnable{
        private DataSetBuilder dataSetBuilder;
        private String uuid;
        private ExportContext context;
        private ExportConfig config;

        public ExportExcelTask(DataSetBuilder dataSetBuilder, String uuid, ExportContext context, ExportConfig config) {
            this.dataSetBuilder = dataSetBuilder;
            this.uuid = uuid;
            this.context = context;
            this.config = config;
        }

        @Override
        public void run() {
            long start = System.currentTimeMillis();
            List<String> urls = new ArrayList<>();
            // The data set is read once for export; the copy is used only to count rows on its
            // first column, and the count is the denominator of the progress fraction.
            try (DataSet dataSet = dataSetBuilder.build()){
                try (DataSet copy = dataSet.copy()) {
                    String col1 = copy.getRowMeta().getFields()[0].getName();
                    long total = copy.count(col1, false);
                    if (total == 0) {
                        // Thrown inside the try, so an empty result ends as an error record rather
                        // than a finished one.
                        throw new RestApiException("there is no data to export");
                    }
                    Map<Long, SXSSFRow> rowBuff = new LinkedHashMap<>(1024);
                    Map<String, Object> temp = new HashMap<>(16);
                    int fileCount = 0;
                    long processCount = 0;
                    // Each pass of the outer loop builds one workbook and uploads one file. The
                    // window size -1 turns off automatic flushing, so rows stay in memory until
                    // flushRows; this lets save2Sheet fill rows created earlier.
                    outer:
                    while (dataSet.hasNext()) {
                        SXSSFWorkbook wb = new SXSSFWorkbook(-1);
                        try {
                        SXSSFSheet sheet = wb.createSheet("sheet1");
                        sheet.trackAllColumnsForAutoSizing();
                        createTableHead(config.getType(), sheet, config);
                        int count = 0;
                        // Row 0 holds the header written by createTableHead, so data starts at row
                        // 1.
                        int lastRowNum = 1;
                        while(dataSet.hasNext()){
                            // The test comes before next(), so the row that trips the limit is not
                            // consumed; for example, row 1,040,001 becomes the first data row of
                            // the second file.
                            if (count++ >= MAX_BATCH_EXPORT_COUNT) {
                                break;
                            }
                            Row row = dataSet.next();
                            rowBuff.put(row.getLong(0), sheet.createRow(lastRowNum++));
                            // 每 FLUSH_BATCH_COUNT 条记录写一次磁盘
                            if (rowBuff.size() > FLUSH_BATCH_COUNT) {
                                // Cancellation is only checked at flush points, so up to 1001 rows
                                // can be read after cancel is requested. Jumping out of both loops
                                // skips the upload and the success report.
                                if (context.isTaskCanceled()) {
                                    reportCancel(uuid);
                                    // 取消后结束导出，不再上传文件
                                    break outer;
                                }
                                // 向磁盘写数据文件 start
                                save2Sheet(config, rowBuff, temp, wb);
                                sheet.flushRows();
                                // Progress counts 1000 per flush even though 1001 rows were
                                // flushed, so the fraction is approximate and does not exceed 1 in
                                // practice. The final value 0.999 is set separately.
                                processCount += FLUSH_BATCH_COUNT;
                                context.setProgress(1.0 * processCount / total);
                                rowBuff.clear();
                            }
                        }
                        // Writes the remaining rows, fewer than 1002, before the file is sized and
                        // uploaded.
                        save2Sheet(config, rowBuff, temp, wb);
                        sheet.flushRows();
                        rowBuff.clear();
                        //auto size
                        for (int i = 0; i < config.getColSeq().size(); i++) {
                            sheet.autoSizeColumn(i);
                            // Widths are in 1/256 of a character. After autosizing, each width is
                            // widened by 20% and clamped to 15–255 characters; for example, 5000
                            // becomes 6000, 2000 rises to 3840 and 60000 is capped at 65280.
                            int width = Math.max(3840, Math.min(65280, sheet.getColumnWidth(i) * 12 / 10));
                            sheet.setColumnWidth(i, width);
                        }
                        String name = config.getType().getDisplayName().getLocaleValue();
                        // The post-increment names the first file "name.xlsx" and later ones
                        // "name2.xlsx", "name3.xlsx", and so on.
                        String fileName = name + (fileCount++ > 0? ("" + fileCount) : "") + ".xlsx";
                        //保存excel到服务器
                        urls.add(uploadFile(uuid, fileName, wb));
                        } finally {
                            // Releases the streaming workbook's temporary files even when the
                            // upload throws.
                            wb.dispose();
                        }
                    }
                    // 向数据库写数据 start
                    if (!context.isTaskCanceled()) {
                        context.setProgress(0.999);
                        reportSuccess(uuid, start, urls);
                    }
                }
            } catch (Exception e) {
                // Any failure, including the empty-data case, becomes an error record holding the
                // exception message.
                logger.warn(e);
                reportError(uuid, e.getMessage());
            } finally {
                // Runs on every path, so cancel and getProgress stop seeing the task once it ends.
                contextMap.remove(uuid);
            }
        }
    }

    /**
     * Treats each configured column of each row as holding an attachment id, turns the ids into
     * file URLs batch by batch, then uploads one zip of all the files and records its URL.
     */
    public class ExportAttachmentTask implements Runnable{
        private DataSetBuilder dataSetBuilder;
        private String uuid;
        private ExportContext context;
        private ExportConfig config;

        public ExportAttachmentTask(DataSetBuilder dataSetBuilder, String uuid, ExportContext context, ExportConfig config) {
            this.dataSetBuilder = dataSetBuilder;
            this.uuid = uuid;
            this.context = context;
            this.config = config;
        }

        @Override
        public void run() {
            long start = System.currentTimeMillis();
            List<String> urls = new ArrayList<>();
            try (DataSet dataSet = dataSetBuilder.build()){
                try (DataSet copy = dataSet.copy()) {
                    String col1 = copy.getRowMeta().getFields()[0].getName();
                    long total = copy.count(col1, false);
                    if (total == 0) {
                        throw new RestApiException("there is no data to export");
                    }
                    MainEntityType dt = NcEntityTypeUtil.getDataEntityType(config.getFormId());
                    long processCount = 0;

                    List<Object> attRefIds = new ArrayList<>(FLUSH_BATCH_COUNT_ATT);

                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        // One row adds as many ids as there are columns, so with 3 columns the
                        // list reaches 102 after 34 rows and only then crosses the batch
                        // threshold.
                        for (String field : config.getColSeq()) {
                            Object attRefId = row.get(field);
                            attRefIds.add(attRefId);
                        }
                        processCount += 1;
                        if (attRefIds.size() < FLUSH_BATCH_COUNT_ATT){
                            continue;
                        }
                        // A non-blank result from doProcAtt stops the loop with an error record.
                        // The leftover ids are then still sent through doProcAtt below.
                        String sError = doProcAtt(attRefIds,urls);
                        if (StringUtils.isNotBlank(sError)){
                            reportError(uuid, sError);
                            break;
                        }else{
                            attRefIds.clear();
                            context.setProgress(1.0 * processCount / total);
                        }
                    }
                    // Handles the last partial batch; an error here returns at once, so the zip is
                    // not built and the finally block still removes the context.
                    if (attRefIds.size() > 0){
                        String sError = doProcAtt(attRefIds,urls);
                        if (StringUtils.isNotBlank(sError)){
                            reportError(uuid, sError);
                            return;
                        }else{
                            attRefIds.clear();
                        }
                    }
                    // Cancellation is only checked here, after every id has been resolved; a
                    // canceled run uploads no zip and records itself as canceled.
                    if (!context.isTaskCanceled()) {
                        context.setProgress(0.999);
                        String formCaption = NcEntityTypeUtil.getFormCaption(config.getFormId());
                        String zipFileName = getZipFileName(dt, formCaption);
                        String zipUrl = zipAttachment(zipFileName, formCaption, urls);
                        List<String> attUrl = new ArrayList<>(0);
                        attUrl.add(zipUrl);
                        reportSuccess(uuid, start, attUrl);
                    } else {
                        reportCancel(uuid);
                    }
                }
            } catch (Exception e) {
                logger.warn(e);
                reportError(uuid, e.getMessage());
            } finally {
                contextMap.remove(uuid);
            }
        }

        /**
         * Looks up id and url for the whole batch in one query, then walks the ids in their
         * original order and adds the matching URL. Ids with no attachment row are skipped, and an
         * id repeated in the batch adds its URL again.
         */
        private String doProcAtt( List<Object> attRefIds, List<String> urls) {
            List<QFilter> filters = new ArrayList<>(1);
            filters.add(new QFilter("id", "in", attRefIds));
            DynamicObjectCollection attObjColl =
                    QueryServiceHelper.query(
                            ATT_ENTITYID,
                            "id,url",
                            filters.toArray(new QFilter[filters.size()]));

            for(Object attRefId : attRefIds){

                Optional<DynamicObject> first = attObjColl.stream()
                        .filter(a -> a.get("id").equals(attRefId))
                        .findFirst();

                if (first.isPresent()) {
                    urls.add(first.get().getString("url"));
                }
            }
            return null;
        }

        /**
         * Builds "caption-yyyyMMddHHmmssSSS", with the field's display name inserted before the
         * timestamp only when exactly one column is exported and it resolves to a property.
         */
        private String getZipFileName(MainEntityType dt, String formCaption) {
            StringBuilder sb = new StringBuilder();
            sb.append(formCaption);
            if (config.getColSeq().size() == 1) {
                IDataEntityProperty property = dt.findProperty(config.getColSeq().get(0));
                if (property != null) {
                    String displayName = property.getDisplayName().toString();
                    if (StringUtils.isNotBlank(displayName)) {
                        sb.append("-").append(displayName);
                    }
                }
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            String currDateTime = dateFormat.format(new Date());
            sb.append("-").append(currDateTime);
            return sb.toString();
        }

        /**
         * 批量下载附件
         */
        private String zipAttachment(String fileName, String formCaption, List<String> urls) {
            fileName = fileName + ".zip";
            BatchDownloadRequest attachReq = new BatchDownloadRequest(fileName);
            List<BatchDownloadRequest.Dir>  dirList= new ArrayList<>(10);
            BatchDownloadRequest.Dir testDir = new BatchDownloadRequest.Dir(formCaption);
            List<BatchDownloadRequest.File> fileList = new ArrayList<>(10);

            FileService fs;
            Set<String> fileNames = new HashSet<>(urls.size());
            for(String url : urls){
                String realPath = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(url);
                String filename = kd.bos.orm.util.StringUtils.getFilename(realPath);
                //保证文件名称不重复
                filename = getUniqueFileName(filename, fileNames);
                fileNames.add(filename);
                BatchDownloadRequest.File aFile = new BatchDownloadRequest.File(filename, url);
                fileList.add(aFile);
            }
            testDir.setFiles(fileList.toArray(new BatchDownloadRequest.File[fileList.size()]));
            dirList.add(testDir);
            attachReq.setDirs(dirList.toArray(new BatchDownloadRequest.Dir[dirList.size()]));
            String path = getExportFilePath(fileName);

            File temp = null;
            try {
                String fullFileName = getTempDir() + File.separator + fileName;
                // The prefix given is a full path under the temp directory; File.createTempFile
                // uses it as part of the name and still places the file in the default temp
                // directory, adding a random part and the ".zip" suffix.
                temp = File.createTempFile(fullFileName, ".zip");
                try (OutputStream fos = new FileOutputStream(temp);
                     InputStream in = new FileInputStream(temp)) {
                    fs = FileServiceFactory.getAttachmentFileService();
                    fs.batchDownload(attachReq , fos, RequestContext.getOrCreate().getUserAgent());
                    String url = fs.upload(new FileItem(fullFileName, path, in));
                    //保存路径至数据表
                    urls.add(url);
                    saveUrlsToDB(Arrays.asList(url));
                    return url;
                }
            } catch (IOException e) {
                logger.debug(e.getMessage(), e);
                // The IOException is rethrown as KDException, which run catches and turns into an
                // error record.
                throw new KDException(BosErrorCode.bOS, e.getMessage());
            } finally {
                if (temp != null) {
                    boolean delete = temp.delete();
                    if (!delete) {
                        logger.debug("attachment file delete fail,fileName: ", temp.getAbsolutePath());
                    }
                }
            }
        }

        /**
         * Returns the name unchanged when it is blank or not yet used. Otherwise a counter is
         * added before the extension; for example, if "a.pdf" and "a(1).pdf" are both taken, the
         * result is "a(2).pdf", and "readme" becomes "readme(1)".
         */
        private String getUniqueFileName(String fileName, Set<String> fileNames) {
            if(fileNames.isEmpty() || !fileNames.contains(fileName) || StringUtils.isBlank(fileName)){
                return fileName;
            }

            String name = kd.bos.orm.util.StringUtils.stripFilenameExtension(fileName);
            String ext = kd.bos.orm.util.StringUtils.getFilenameExtension(fileName);
            if(StringUtils.isNotBlank(ext)){
                ext = '.' + ext;
            }
            int idx = 1;
            String newFileName = String.format("%s(%s)%s", name, idx, ext);
            while(fileNames.contains(newFileName)){
                idx++;
                newFileName = String.format("%s(%s)%s", name, idx, ext);
            }
            return newFileName;
        }

        protected String getExportFilePath(String fileName) {
            RequestContext ctx = RequestContext.getOrCreate();
            String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date());
            String uuid = UUID.randomUUID().toString();
            // Produces "/tenant/account/yyyyMMdd/nocodeAttExpor/uuid/fileName"; the random segment
            // keeps two exports of the same name apart.
            return String.format("/%s/%s/%s/%s/%s/%s", ctx.getTenantId(), ctx.getAccountId(), dateStr, "nocodeAttExpor", uuid, fileName);
        }

        private String getTempDir(){
            return System.getProperty("java.io.tmpdir");
        }

        /**
         * Inserts one row per URL with a newly generated id. Any exception is logged at debug
         * level and swallowed, so a failed insert never stops the zip URL from being returned.
         */
        private void saveUrlsToDB(List<String> urls) {
            try {
                String tableName = "t_bas_report_files_path";
                Date date = new Date();
                List<Object[]> sqlParams = new ArrayList<>(urls.size());
                for (String url : urls) {
                    RequestContext rc = RequestContext.get();
                    SqlParameter[] params = new SqlParameter[6];
                    long id = IDService.get().genLongId(rc.getAccountId(), tableName);
                    params[0] = new SqlParameter(":FID", Types.BIGINT, id);
                    params[1] = new SqlParameter(":FTENANTID", Types.VARCHAR, rc.getTenantId());
                    params[2] = new SqlParameter(":FACCOUNTID", Types.VARCHAR, rc.getAccountId());
                    params[3] = new SqlParameter(":FPATH", Types.NVARCHAR, url);
                    params[4] = new SqlParameter(":FCREATORID", Types.BIGINT, rc.getCurrUserId());
                    params[5] = new SqlParameter(":FCREATETIME", Types.TIMESTAMP, date);
                    sqlParams.add(params);
                }
                if (sqlParams.isEmpty()) {
                    return;
                }

                // The batch runs under TX.notSupported, outside any transaction the caller may
                // hold.
                try ( TXHandle h = TX.notSupported("reportExport")) {
                    String sql = String.format("INSERT INTO %s (FID,FTENANTID,FACCOUNTID,FPATH,FCREATORID,FCREATETIME) VALUES (?, ?, ?, ?, ?, ?) ", tableName);
                    DB.executeBatch(DBRoute.basedata, sql, sqlParams);
                }
            } catch (Exception e) {
                logger.debug(String.format("插入报表文件记录表报错，共%s条记录，文件地址为：%s", urls.size(), Arrays.toString(urls.toArray())), e);
            }
        }
    }

    /**
     * Writes the header into row 0 and flushes it at once. With no column list it labels the
     * entity's fields in map order. Otherwise it labels each listed key in sequence; a key missing
     * from the field map throws a NullPointerException, which run reports as an error.
     */
    private void createTableHead(MainEntityType dataEntityType, SXSSFSheet sheet, ExportConfig config) throws IOException {
        Map<String, IDataEntityProperty> fields = dataEntityType.getFields();
        CellStyle style = getHeadColumnStyle(sheet.getWorkbook());
        SXSSFRow row = sheet.createRow(0);
        if(config == null || config.getColSeq().isEmpty()){
            int cn = 0;
            for (IDataEntityProperty field : fields.values()) {
                SXSSFCell cell = row.createCell(cn++);
                cell.setCellValue(field.getDisplayName().getLocaleValue());
                cell.setCellStyle(style);
            }
        }else{
            List<String> colSeq = config.getColSeq();
            for(int i = 0; i < colSeq.size(); i++){
                SXSSFCell cell = row.createCell(i);
                cell.setCellValue(fields.get(colSeq.get(i)).getDisplayName().getLocaleValue());
                cell.setCellStyle(style);
            }
        }
        sheet.flushRows();
    }

    /**
     * 获取表头的样式，灰底加粗居中
     */
    private CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
        // A thin bottom border is added to the style as well; each call creates a new style and
        // font in the workbook.
        CellStyle headColumnStyle = wb.createCellStyle();
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        //水平居中
        headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
        //垂直居中
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headColumnStyle.setHidden(false);
        Font font = wb.createFont();
        font.setBold(true);
        headColumnStyle.setFont(font);
        return headColumnStyle;
    }
}
