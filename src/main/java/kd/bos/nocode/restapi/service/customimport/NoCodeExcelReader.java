/*
 * Reads an uploaded .xlsx from the temp file cache and produces a sheet preview. getPreviewData
 * first checks the distributed cache that CustomSheetHandler writes. On a miss it copies the
 * upload to a temporary file, loads it as a workbook to collect merged regions and picture
 * anchors, uploads the pictures, and stores these on the context. Only then does a SAX pass feed
 * the chosen sheet into the handler, which reads that context data as rows arrive. getSheetName
 * lists the workbook's sheet names, and CommonReaderWay wraps the parse of a single sheet.
 */
package kd.bos.nocode.restapi.service.customimport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.service.customimport.mapping.ExcelRowMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.PictureInformation;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.openxml4j.opc.OPCPackage;

import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.Comments;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTMarker;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * excel读取工具
 */
public class NoCodeExcelReader {

    private static Log log = LogFactory.getLog(NoCodeExcelReader.class);
    private static final String TEMP_LOCAL_DIR = "CUSTOM_IMPORT_TEMPFILE_PATH:";

    /**
     * Must match the marker CustomSheetHandler uses when writing preview data, or cached previews
     * are never found.
     */
    private static final String PREVIEW_DATA = "_nocode_preview_data_";

    /**
     * Same cache region that CustomSheetHandler writes to.
     */
    private static DistributeSessionlessCache cache  = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("NOCODE_CUSTOM_IMPORT", new DistributeCacheHAPolicy(true,true));


    /**
     * 获取excel sheetName
     * @param url
     */
    public static List<String> getSheetName(String url) {
        // url serves as the temp-file-cache key of the uploaded workbook.
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = tempFileCache.getInputStream(url);
        try {
            OPCPackage pkg = OPCPackage.open(in);
            XSSFReader reader = new XSSFReader(pkg);
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
            List<String> sheetNames = new LinkedList<>();
            while (sheets.hasNext()) {
                sheets.next();
                // The iterator's getSheetName refers to the sheet last returned by next, so next
                // must run first. Sheets with a blank name are left out.
                if (StringUtils.isNotBlank(sheets.getSheetName())) {
                    sheetNames.add(sheets.getSheetName());
                }
            }
            return sheetNames;
        } catch (Exception e) {
            // Any failure to open or read the package is only logged, and the caller gets an empty
            // list.
            log.error(e);
        }
        return Collections.emptyList();
    }

    /**
     * 读取excel内容
     * @param url
     * @param sheetName
     * @param customSheetHandler
     * @param ctx
     */
    public static void getPreviewData(String url, String sheetName, CustomSheetHandler customSheetHandler, CustomImportContext ctx){
        // Same key that CustomSheetHandler.endDocument writes, except that the sheet part comes
        // from the sheetName argument here and from ctx.getSheetName() there, so the two must
        // agree for a hit.
        String cacheDataStr = (String) cache.get(url + PREVIEW_DATA + sheetName+ "_row_" +ctx.getRow() + "_col_" +ctx.getCol());
        if(cacheDataStr != null){
            // The JSON comes back as an untyped Map; createPreviewData converts its lists and
            // pages them, so a hit never reopens the file.
            Map<String, List<ExcelRowMappingInformation>> cacheData = SerializationUtils.fromJsonString(cacheDataStr, Map.class);
            customSheetHandler.createPreviewData(cacheData);
        }else{
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            InputStream in = tempFileCache.getInputStream(url);
            File tempFile = null;
            Workbook workbook = null;
            OPCPackage pkg = null;
            try {
                log.info("get file available is:" + in.available());
                // The upload is copied to a local temporary .xlsx because both the workbook and
                // the package below are opened from a File.
                tempFile = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
                FileUtils.copyInputStreamToFile(in, tempFile);
                // The full workbook load is used only for data the SAX pass does not give: merged
                // regions and drawings.
                workbook = new XSSFWorkbook(tempFile);
                Sheet wbSheet =  workbook.getSheet(sheetName);

                // An unknown sheet name leaves wbSheet null, and the resulting exception lands in
                // the catch below, so no preview is produced.
                List<CellRangeAddress> mergedRegions = wbSheet.getMergedRegions();
                ctx.setMergedRegions(mergedRegions);

                // Pictures are uploaded and set on the context before parsing, because the handler
                // matches cells to pictures while rows arrive.
                Map<PictureInformation, PictureData> pictures = getPictures((XSSFSheet) wbSheet);
                //批量上传图片
                Set<PictureInformation> pictureInformations =  uploadImg(pictures);
                ctx.setPictureInformations(pictureInformations);

                // The same temp file is opened a second time, this time for streaming SAX reads of
                // the sheet XML.
                pkg = OPCPackage.open(tempFile);
                XSSFReader reader = new XSSFReader(pkg);
                // With the read-only table turned off, getSharedStringsTable returns a
                // SharedStringsTable, which the cast two lines below needs.
                reader.setUseReadOnlySharedStringsTable(false);
                XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
                customSheetHandler.setSharedStringsTable((SharedStringsTable) reader.getSharedStringsTable());
                customSheetHandler.setStylesTable(reader.getStylesTable());
                customSheetHandler.setSheetName(sheetName);

                // Names the JDK's built-in Xerces SAX parser class explicitly.
                XMLReader parser = XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
                //防止XXE
                parser.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                parser.setContentHandler(customSheetHandler);

                // The reader way shares the sheets iterator so it can ask for the name and
                // comments of the sheet just returned by next.
                ReaderWay readerWay = new CommonReaderWay(customSheetHandler, parser, sheets);

                while (sheets.hasNext()) {
                    InputStream sheet = sheets.next();
                    // Only the matching sheet is parsed, and other sheet streams are closed
                    // unread. Parsing ends with the handler's endDocument, which caches the result
                    // and sets the page on ctx.
                    if (sheetName.equals(sheets.getSheetName())) {
                        readerWay.handle(sheet,sheetName);
                    } else {
                        sheet.close();
                    }
                }
            } catch (Exception e) {
                // Failures, including upload and parse errors, are logged and not rethrown, which
                // leaves ctx without fresh preview data.
                log.error(e);
            }finally {
                if (pkg != null) {
                    // revert closes the package without writing anything back to the temp file.
                    pkg.revert();
                }
                if (workbook != null) {
                    try {
                        workbook.close();
                    } catch (IOException e) {
                        log.error(e);
                    }
                }
                // A failed deletion is only logged at debug level.
                if (tempFile != null && tempFile.exists()) {
                    boolean delete = tempFile.delete();
                    if(!delete)log.debug("删除失败");
                }
            }
        }
    }

    /**
     * 得到excel图片
     * @param sheet
     * @return Map(PictureInformation, PictureData)
     */
    public static Map<PictureInformation,PictureData> getPictures(XSSFSheet sheet)  {
        // Keyed by anchor position. Only pictures inside drawing parts related to the sheet are
        // found, and other shapes are skipped.
        Map<PictureInformation,PictureData> map = new HashMap<>();
        for (POIXMLDocumentPart relation : sheet.getRelations()) {

            if (relation instanceof XSSFDrawing) {
                XSSFDrawing drawing = (XSSFDrawing) relation;

                List<XSSFShape> shapes = drawing.getShapes();
                for (XSSFShape shape : shapes) {
                    // 跳过非图片形状
                    if (!(shape instanceof XSSFPicture)) {
                        continue;
                    }
                    XSSFPicture pic = (XSSFPicture) shape;
                    XSSFClientAnchor anchor = (XSSFClientAnchor)shape.getAnchor();
                    //从 行0 列0 开始
                    CTMarker ctMarker = anchor.getFrom();


                    PictureInformation pictureInformation = new PictureInformation();
                    // The from-marker row and column are zero-based indices of the anchor's
                    // top-left cell. CustomSheetHandler compares them directly with row numbers
                    // and column keys.
                    pictureInformation.setCurRow(ctMarker.getRow());
                    pictureInformation.setCurCol(ctMarker.getCol());

                    map.put(pictureInformation, pic.getPictureData());
                }
            }
        }
        return map;
    }

    /**
     * 批量上传图片
     * @param mapList
     * @return
     * @throws IOException
     */
    public static Set<PictureInformation> uploadImg(Map<PictureInformation,PictureData> mapList) throws IOException {
        // The returned set is the map's key view, so the objects filled in below are the same keys
        // the caller receives.
        Set<PictureInformation> pictureInformations = mapList.keySet();
        for (PictureInformation pictureInformation : pictureInformations) {
            //图片
            PictureData pic = mapList.get(pictureInformation);
            //图片类型 png jpeg
            String ext = pic.suggestFileExtension();
            byte[] data = pic.getData();
            InputStream in = new ByteArrayInputStream(data);
            try {

                FileService service = FileServiceFactory.getImageFileService();
                RequestContext ctx = RequestContext.getOrCreate();


                // Each picture gets a fresh short-uuid name with the extension POI suggests for
                // its type.
                String imgName = Uuid8.generateShortUuid() + "." + ext;
                // The storage path is built from the current request's tenant and account.
                String path = getUploadImgPath(ctx.getTenantId(), ctx.getAccountId(), imgName);

                String url = service.upload(new FileItem(imgName, path, in));
                // url is whatever the image file service returns for the upload, and uid wraps a
                // newly generated global id.
                String uid = String.format("kd-upload-%s-1", DB.genGlobalLongId());

                pictureInformation.setUid(uid);
                pictureInformation.setName(imgName);
                pictureInformation.setSize(data.length);
                pictureInformation.setUrl(url);
                pictureInformation.setStatus("success");


            }finally {
                // The byte stream is closed even if the upload throws. The exception then leaves
                // the loop, so the remaining pictures get no upload data.
                in.close();
            }
        }
        return pictureInformations;
    }

    @SuppressWarnings("SimpleDateFormat")
    private static String getUploadImgPath(String tenantId, String accountId, String filename) {

        // A new SimpleDateFormat is made per call, since that class is not thread-safe. With
        // tenant t, account a and file x.png the result is /t/a/<yyyyMM>/nocode/x.png.
        String dateStr = new SimpleDateFormat("yyyyMM").format(new Date());
        return String.format("/%s/%s/%s/nocode/%s", tenantId, accountId, dateStr, filename);
    }


    /**
     * 常规读取方式处理器
     */
    static class CommonReaderWay implements ReaderWay {

        /**
         * The handler receives the SAX events, and sheets is the caller's iterator, read here for
         * the current sheet's name and comments.
         */
        protected CustomSheetHandler customSheetHandler;
        protected XMLReader parser;
        protected XSSFReader.SheetIterator sheets;

        public CommonReaderWay(CustomSheetHandler customSheetImport,
                               XMLReader parser,
                               XSSFReader.SheetIterator sheets) {
            this.customSheetHandler = customSheetImport;
            this.parser = parser;
            this.sheets = sheets;
        }

        /**
         * 根据InputStream 流解析sheet
         *
         * @param sheet
         * @throws Exception
         */
        @Override
        public void handle(InputStream sheet, String sheetName) throws Exception {
            // to use preview
            InputSource sheetSource = new InputSource(sheet);
            // A blank current sheet name skips parsing, and the stream is then left open.
            if (StringUtils.isNotBlank(sheets.getSheetName())) {

                customSheetHandler.setSheetName(sheets.getSheetName());
                // Comments are registered under the sheet name before parsing starts.
                Comments comments = sheets.getSheetComments();
                if (comments != null) {
                    customSheetHandler.addSheetComments(sheets.getSheetName(), (CommentsTable) comments);
                }
                // 解析excel的每条记录，在这个过程中startElement()、characters()、endElement()这三个函数会依次执行
                parser.parse(sheetSource);
                // The stream is closed here only after a full parse; a parse exception propagates
                // without reaching this line.
                sheet.close();
            }
        }

        @Override
        public boolean interrupt(InputStream sheet, String sheetName) {
            // Returns the handler's interrupt flag for a named sheet and true for an unnamed one.
            return StringUtils.isNotBlank(sheets.getSheetName()) ? customSheetHandler.isInterrupt() : true;
        }

    }

    /**
     * Turns one sheet stream into handler events: handle parses the sheet, and interrupt reports
     * whether reading should stop.
     */
    interface ReaderWay {

        /**
         * 根据InputStream 流解析sheet
         *
         * @param sheet     avoid IOException:Stream Closed.
         * @throws Exception
         */
        void handle(InputStream sheet, String sheetName) throws Exception;

        boolean interrupt(InputStream sheet, String sheetName);
    }

}
