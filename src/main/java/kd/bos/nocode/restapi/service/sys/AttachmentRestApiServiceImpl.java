/*
 * Accepts attachment uploads and stores the bytes either in the temporary file cache or in the
 * attachment file service, returning the resulting URL and the file name. execute supports only
 * the UPLOAD action. upload checks that the name has an extension and no forbidden symbols, tests
 * both the declared extension and the type detected from the stream against the system's forbidden
 * list and whitelist, then hands the buffered stream to doSave. doSave chooses temporary or
 * permanent storage, logs the URL as a file record and closes the FileItem in every case.
 * Permanent paths combine the attachment root path, tenant, account, month, a UUID and the file
 * name.
 */
package kd.bos.nocode.restapi.service.sys;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.nocode.ext.util.DateTimeUtils;
import kd.bos.nocode.restapi.api.AttachmentRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiAttachmentParam;
import kd.bos.nocode.restapi.api.result.RestApiAttachmentResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.AttachmentAction;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.util.AttachExceptionHandler;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.FileRecord;
import kd.bos.servicehelper.util.FileRecordUtil;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.bos.web.actions.utils.FileTypeUtil;
import kd.bos.web.actions.utils.FileUploadUrlUtil;

/**
 * 附件相关接口实现
 */
public class AttachmentRestApiServiceImpl implements AttachmentRestApiService {

    private static final Log log = LogFactory.getLog(AttachmentRestApiServiceImpl.class);


    public static final String DEFAULT_ROOT_PATH = "/";

    /*
     * 上传临时文件的超时时间
     */
    public static final int UPLOAD_FILE_TIMEOUT = 7200;
    /**
     * 限制长度
     */
    public static final int FILENAME_SPLIT_LENGTH = 2;

    /**
     * Initial capacity for the forbidden-type list; the list is replaced outright when the
     * attachment settings come back as a map.
     */
    public static final int FORBIDDEN_FILE_TYPE_LIST_SIZE = 10;

    /**
     * Bytes per megabyte, used by getMaxSize to turn the maxuploadsize parameter into bytes.
     */
    public static final int FILE_FACTOR = 1024 * 1024;

    /**
     * Filled with tenant code, account id, yyyyMM month, a dashless UUID and the file name, then
     * appended to the normalized root path in generateAttPath.
     */
    public static final String FMT_IMAGE = "/%s/%s/%s/nocode/%s/%s";

    @Override
    public RestApiServiceData<RestApiAttachmentResult> execute(RestApiAttachmentParam param) {
        if (AttachmentAction.UPLOAD.getCode().equalsIgnoreCase(param.getAction())) {
            FileItem fileItem = new FileItem(param.getFilename(), param.getFilename(), new ByteArrayInputStream(param.getFileData()));
            // Only permanent uploads with URL upload switched off get a random path here.
            // Otherwise the path stays equal to the file name passed to the constructor, and
            // saveFile's getNewFilePath generates a path for any value without a "/".
            if (!param.isTempStorage() && !FileUploadUrlUtil.isFileUploadWithUrl()) {
                //获取文件上传路径
                fileItem.setPath(FileUploadUrlUtil.getAttachmentRandomUrl(fileItem.getFileName()));
            }

            return upload(fileItem, param);
        }

        throw new RestApiException("不支持的附件操作");
    }

    private RestApiServiceData<RestApiAttachmentResult> upload(FileItem fileItem, RestApiAttachmentParam param) {
        final long startTime = System.currentTimeMillis();
        RestApiAttachmentResult result = new RestApiAttachmentResult();
        RestApiResponse<RestApiAttachmentResult> response = new RestApiResponse<>();
        response.setData(result);

        fileItem.setAppId(param.getAppNumber());
        fileItem.setFId(param.getFormId());
        String fileName = fileItem.getFileName();
        // Only a dot anywhere is required here. A name like "a." passes, splits to one segment,
        // and the type checks below then return early.
        if (!fileName.contains(".")) {
            String errMsg = fileName + "文件无后缀名，不支持上传";
            throw new RestApiException(errMsg);
        }

        // 文件名称特殊字符校验，不允许包含框内容：|/\:<>?*"
        String speSymbol = AttachmentServiceHelper.checkSpeSymbol(fileName);
        if (StringUtils.isNotBlank(speSymbol)) {
            throw new RestApiException("文件名不能包含下列任何字符：" + speSymbol);
        }

        // Try-with-resources closes the stream and its buffer after saving; doSave additionally
        // closes the FileItem in its finally block.
        try (InputStream is = fileItem.getInputStream(); BufferedInputStream bis = new BufferedInputStream(is)) {
            // 获取文件大小
            int size = bis.available();
            log.debug("upload " + "InputStream.available() " + size);

            // 获取文件流里面的真实类型判定，防篡改
            assertNotForbidden(fileName, bis);

            // 保存文件
            this.doSave(fileItem, param, response, fileName, bis);
            return RestApiServiceData.ofTrue(response, getModelTimeCost(startTime));
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            // Every failure, including the RestApiExceptions thrown by the checks above, is
            // rethrown as a new RestApiException carrying only the message.
            throw new RestApiException(e.getMessage());
        }
    }

    private void doSave(FileItem fileItem, RestApiAttachmentParam param, RestApiResponse<RestApiAttachmentResult> response, String fileName, BufferedInputStream bis) {
        try {
            String url;
            if (param.isTempStorage()) {
                //临时存储
                url = saveTempFile(fileItem, bis);
            } else {
                url = saveFile(fileItem, bis);
            }

            ((RestApiAttachmentResult)response.getData()).setFilename(fileName);
            ((RestApiAttachmentResult)response.getData()).setUrl(url);

            // The file record (type "1", current user, current time) is logged only after a
            // successful save, because any exception jumps to the catch block first.
            FileRecord fileRecord = new FileRecord();
            fileRecord.setUrl(url);
            fileRecord.setType("1");
            fileRecord.setUserId(RequestContext.get().getCurrUserId());
            fileRecord.setCreateTime(DateTimeUtils.getNow());
            FileRecordUtil.doLog(Collections.singletonList(fileRecord));
        } catch (Exception e) {
            // KDExceptions go to AttachExceptionHandler first; if the handler returns normally,
            // the error is still rethrown below as a RestApiException.
            if (e instanceof KDException) {
                AttachExceptionHandler.dealException((KDException) e);
            }
            log.debug(e.getMessage(), e);
            throw new RestApiException(e.getMessage());
        } finally {
            fileItem.close();
        }
    }

    private String saveFile(FileItem fileItem, BufferedInputStream bis)
            throws IOException {
        //获取文件大小
        int size = bis.available();

        //生成新的存储路径
        String path = getNewFilePath(fileItem.getPath(), fileItem.getFileName());
        try {
            // If dealPath throws a KDException and the handler returns, path keeps the value
            // produced by getNewFilePath.
            path = FilePathUtil.dealPath(path, "attach");
        } catch (KDException e) {
            AttachExceptionHandler.dealException(e);
        }
        //路径中的 + 替换为 _
        fileItem = new FileItem(fileItem.getFileName(), path, bis);
        // "+" is swapped for "_" only in the storage path, e.g. "/r/x/a+b.txt" becomes
        // "/r/x/a_b.txt", and the FileItem is rebuilt so the upload uses it; the file name keeps
        // its "+".
        if (path.contains("+")) {
            path = path.replace('+', '_');
            fileItem = new FileItem(fileItem.getFileName(), path, bis);
        }

        log.debug("before " + "FileService.upload " + "InputStream.available() " + size);
        log.debug("fileservice.ext.impl.classname is " + System.getProperty("fileservice.ext.impl.classname"));
        log.debug("check.file.security is " + System.getProperty("check.file.security", "false"));

        return getFileService().upload(fileItem);
    }

    private String saveTempFile(FileItem fileItem, BufferedInputStream bis) throws IOException {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

        log.debug("before " + "cache.saveAsUrl " + "InputStream.available() " + bis.available());
        log.debug("TempFileExtension.impl.classname is " + System.getProperty("TempFileExtension.impl.classname", ""));
        log.debug("check.file.security is " + System.getProperty("check.file.security", "false"));

        int timeout = UPLOAD_FILE_TIMEOUT;
        // saveAsUrl returns a relative URL kept for the 7200 timeout, which is then prefixed with
        // the client context path.
        String tempUrl = cache.saveAsUrl(fileItem.getFileName(), bis, timeout);

        String address = RequestContext.get().getClientFullContextPath();
        // Ensures exactly one separator, so a context path "ctx" joined with "tmp/f" becomes
        // "ctx/tmp/f".
        if (!address.endsWith("/")) {
            address += "/";
        }
        tempUrl = address + tempUrl;
        return tempUrl;
    }

    private void assertNotForbidden(String fileName, BufferedInputStream bis) throws IOException {
        // 检验上传的文件类型是否被允许
        assertFileTypeValid(fileName);
        String[] splits = fileName.trim().split("\\.");

        // 以此来让该文件通过后续流程, 不影响功能
        if (splits.length < FILENAME_SPLIT_LENGTH) {
            return;
        }

        // 获取文件流的真实类型
        fileName = FileTypeUtil.getFileRealName(fileName, bis);

        // A detected name of "errorfile.errorfile" is rejected as an illegal file before the
        // second type check runs.
        if ("errorfile.errorfile".equals(fileName)) {
            throw new RestApiException("禁止上传非法文件");
        }

        // 检验文件实际类型是否合法
        assertFileTypeValid(fileName);
    }

    private void assertFileTypeValid(String fileName) {
        List<String> forbiddenFileTypeList = new ArrayList<>(FORBIDDEN_FILE_TYPE_LIST_SIZE);
        List<String> whiteTypeList = new ArrayList<>();

        // Settings are fetched from the attachment service on each call; if the result is not a
        // Map, both lists stay empty and every extension is accepted.
        Object setting = DispatchServiceHelper.invokeBOSService("IAttachmentService",
                "getAttSetting");
        if (setting instanceof Map) {
            forbiddenFileTypeList = (List<String>) ((Map) setting).get("forbidfiletype");
            whiteTypeList = ((Map) setting).get("whitelist") != null
                    ? (List<String>) ((Map) setting).get("whitelist")
                    : new ArrayList<>();
        }
        String[] splits = fileName.trim().split("\\.");

        // 以此来让该文件通过后续流程, 不影响功能
        if (splits.length < FILENAME_SPLIT_LENGTH) {
            return;
        }

        // 请求中的文件类型
        String fileType = splits[splits.length - 1];
        // 是否在禁止的类型中
        long occurCounts = forbiddenFileTypeList.stream()
                .filter(s -> s.equalsIgnoreCase(fileType)).count();
        // A type listed as forbidden (case-insensitive) is always rejected. Otherwise it passes
        // when the whitelist is empty or contains it. With forbidden ["exe"] and whitelist
        // ["pdf","png"], "a.PNG" passes, while "a.txt" and "a.EXE" are rejected.
        boolean enableUpload = false;
        if (occurCounts == 0) {
            if (whiteTypeList.isEmpty()) {
                enableUpload = true;
            } else {
                enableUpload = whiteTypeList.stream()
                        .anyMatch(s -> s.equalsIgnoreCase(fileType));
            }
        }
        if (enableUpload) {
            return;
        }
        throw new RestApiException("不允许上传该文件类型：" + fileType + "");
    }

    /**
     * maxuploadsize is read in megabytes, and null or "0" means the file service limit alone
     * applies. A value of 50 gives 52428800 bytes, which is then capped by the file service's
     * maxUploadSize.
     */
    public static long getMaxSize() {
        Object sizeMb = DispatchServiceHelper.invokeBOSService("SystemParamService", "loadPublicParameterFromCache", new Object[]{ "maxuploadsize"});
        if (sizeMb != null && !"0".equals(sizeMb.toString())) {
            long size = Long.parseLong(String.valueOf(sizeMb));
            return Math.min(size * FILE_FACTOR, getFileService().maxUploadSize());
        } else {
            return getFileService().maxUploadSize();
        }
    }

    protected static FileService getFileService() {
        return FileServiceFactory.getAttachmentFileService();
    }

    /**
     * When the attachment service reports encrypted paths, a fresh path is always generated and
     * oldPath is discarded. Otherwise oldPath is kept if it contains "/", else a path is
     * generated. A null reply parses as "null", which counts as false.
     */
    private String getNewFilePath(String oldPath, String fileName) {
        String selfPath = oldPath;

        String isEncrptyPathMethodName = "isEncrptyPath";
        String attachServiceName = IAttachmentService.class.getSimpleName();
        Object isEncrptyPath = DispatchServiceHelper.invokeBOSService(attachServiceName, isEncrptyPathMethodName);
        boolean encrptyPath = Boolean.parseBoolean(String.valueOf(isEncrptyPath));

        if (oldPath == null || !oldPath.contains("/")) {
            selfPath = generateAttPath(fileName);
        }

        if (!encrptyPath) {
            return selfPath;
        }

        return generateAttPath(fileName);
    }

    /**
     * The root path is normalized to a leading slash and no trailing slash: "data/" becomes
     * "/data", and the default "/" becomes "", so the result starts with the template's own slash.
     */
    private String generateAttPath(String fileName) {
        String rootPath = System.getProperty("attachment.rootpath", "/");
        if (!rootPath.startsWith("/")) {
            rootPath = "/" + rootPath;
        }

        if (rootPath.endsWith("/")) {
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }
        String uuid = UUID.randomUUID().toString().replace("-", "");
        RequestContext rc = RequestContext.get();
        return rootPath + String.format(FMT_IMAGE, rc.getTenantCode(), rc.getAccountId(), getMonthStr(), uuid, fileName);
    }

    /**
     * Formats the current month as yyyyMM in the JVM default time zone, using a new
     * SimpleDateFormat on each call.
     */
    static String getMonthStr() {
        Calendar cale = Calendar.getInstance();
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMM");
        String monthStr = sf.format(cale.getTime());
        return monthStr;
    }

    /**
     * Elapsed milliseconds since startTime, reported alongside the upload result.
     */
    private long getModelTimeCost(long startTime) {
        long endTime = System.currentTimeMillis();
        return endTime - startTime;
    }
}
