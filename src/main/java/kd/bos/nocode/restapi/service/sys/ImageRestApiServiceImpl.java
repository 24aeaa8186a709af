/*
 * Handles image uploads for the nocode REST API, and the only action it accepts is upload. The
 * first upload method checks the file name and copies the request bytes into a new FileItem stored
 * under "/tenant/account/yyyyMM/nocode/<processed path>". The second upload method reads those
 * bytes once and reuses them for several jobs: it gives the original a new short-uuid name, builds
 * one thumbnail per thumbnail parameter, optionally prefixes the original's file name with "kdimg"
 * for encrypted storage, and then sends the files to the image file service. The URL of the
 * original is returned in the response and also written as a file record.
 */
package kd.bos.nocode.restapi.service.sys;

import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.ImageRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiImageParam;
import kd.bos.nocode.restapi.api.result.RestApiImageResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.ImageAction;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.util.AttachExceptionHandler;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.FileRecord;
import kd.bos.servicehelper.util.FileRecordUtil;
import kd.bos.util.ImageUtils;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.bos.web.actions.utils.FileTypeUtil;
import kd.bos.web.actions.utils.FileUploadUrlUtil;

import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.Nullable;

/**
 * 图片上传
 *
 */
public class ImageRestApiServiceImpl implements ImageRestApiService {

    private static final Log log = LogFactory.getLog(ImageRestApiServiceImpl.class);

    /**
     * Read once when the class loads, from a system property that defaults to true; it controls
     * the debug timestamps logged at receipt, before upload and after upload.
     */
    private static final boolean ENABLE_LOG = Boolean.parseBoolean(System.getProperty("imageAction.logCostTime.enable", "true"));

    /**
     * processPathString matches these as lower-case suffixes, and the error message lists them in
     * this order.
     */
    private static final List<String> SUPPORT_FORMAT = Arrays.asList(".bmp", ".gif", ".jpg", ".png", ".jpeg");

    /**
     * Filled in with tenant id, account id, the yyyyMM month string and the processed path, in
     * that order.
     */
    public static final String FMT_IMAGE = "/%s/%s/%s/nocode/%s";

    public static final String IMG_1001 = "IMG_1001";

    /**
     * Bytes in one mebibyte; createThumbnails multiplies it by 5 to get the threshold that picks
     * the big-image path.
     */
    public static final int FILE_FACTOR = 1024 * 1024;

    /**
     * Keys of each thumbnail parameter map; createThumbnails reads the same keys as string
     * literals, so both places must stay in step.
     */
    private static final String THUMBNAILS_TAG = "thumbnailsTag";

    private static final String THUMBNAILS_SCALE = "scale";

    /**
     * This key is used both in the request-level uploadParam map and for the JSON list it carries.
     */
    private static final String THUMBNAILS_PARAMS = "thumbparam";

    @Override
    public RestApiServiceData<RestApiImageResult> execute(RestApiImageParam param) {
        // Compared ignoring case; any other action, including a null one, ends in the
        // RestApiException below.
        if (ImageAction.UPLOAD.getCode().equalsIgnoreCase(param.getAction())) {
            return upload(param);
        }

        throw new RestApiException("不支持的图片操作");
    }

    /**
     * Checks the file name and builds the FileItem whose path carries tenant, account and month,
     * then hands it to the second upload together with the start time so the total cost can be
     * measured.
     */
    private RestApiServiceData<RestApiImageResult> upload(RestApiImageParam param) {
        long startTime = System.currentTimeMillis();

        // 1.构建响应参数
        RestApiImageResult result = new RestApiImageResult();
        final RestApiResponse<RestApiImageResult> response = new RestApiResponse<>();
        response.setData(result);


        // 1. 获取本地文件参数
        FileItem fileItem = new FileItem(param.getFilename(), param.getFilename(), new ByteArrayInputStream(param.getFileData()));
        fileItem.setAppId(param.getAppNumber());
        fileItem.setFId(param.getFormId());

        // Kept aside because fileItem is rebuilt inside the try block, and the new item needs the
        // same form and app ids.
        String appId = fileItem.getAppId();
        String fId = fileItem.getFId();

        boolean unCompressPic = param.isUnCompressPic();

        //是否加密存储
        boolean encryptStorage = param.isEncryptStorage();

        // The second upload reads these options back by key; "uncompresspic" is later cast
        // straight to boolean, so it must always be present.
        Map<String, Object> uploadParam = new HashMap<>(16);
        uploadParam.put("uncompresspic", unCompressPic);
        uploadParam.put("encryptstorage", encryptStorage);
        uploadParam.put("thumbparam", param.getThumbParam());

        if (ENABLE_LOG) {
            log.debug("imageupload.received time : " + System.currentTimeMillis());
        }
        String fileName = fileItem.getFileName();
        // 构建图片存储路径
        if (!FileUploadUrlUtil.isFileUploadWithUrl()) {
            fileItem.setPath(FileUploadUrlUtil.getImageRandomUrl(fileName));
        }

        // 上传检查
        if (!fileName.contains(".")) {
            String errMsg = fileName + "文件无后缀名，不支持上传";
            throw new RestApiException(errMsg);
        }

        // A non-blank result holds the forbidden characters found in the name, and they are echoed
        // back in the error.
        String speSymbol = getSpeSymbol(fileName);
        if (StringUtils.isNotBlank(speSymbol)) {
            throw new RestApiException("文件名不能包含下列任何字符：" + speSymbol);
        }

        try {
            // Probes the request stream so that an IOException surfaces as a RestApiException with
            // the same message before any copying starts.
            fileItem.getInputStream().available();
        } catch (IOException e) {
            log.debug(e.getMessage(), e);
            throw new RestApiException(e.getMessage());
        }

        // The bytes are cloned so the new FileItem gets its own stream; closing the
        // ByteArrayInputStream at the end of this block has no effect, so the second upload can
        // still read contentStream.
        try (InputStream sourceStream = fileItem.getInputStream()) {
            // 复制输入流
            try (ByteArrayOutputStream cloneStream = FileTypeUtil.cloneInputStream(sourceStream)) {
                try (InputStream contentStream = new ByteArrayInputStream(cloneStream.toByteArray());
                     InputStream checkStream = new ByteArrayInputStream(cloneStream.toByteArray())) {
                    String tenantId = RequestContext.get().getTenantId();
                    String accountId = RequestContext.get().getAccountId();
                    String path = fileItem.getPath();
                    path = dealPath(path);
                    String dateStr = getDateStr();
                    // Yields a path such as "/t1/a1/<yyyyMM>/nocode/<dealt path>"; the current
                    // month in the default time zone groups the stored files.
                    path = String.format(FMT_IMAGE, tenantId, accountId, dateStr, path);
                    // 创建新文件
                    fileItem = new FileItem(fileName, path, contentStream);
                    fileItem.setFId(fId);
                    fileItem.setAppId(appId);
                    // Set so the file service creates a new file instead of failing when the path
                    // already exists.
                    fileItem.setCreateNewFileWhenExists(true);
                }
            }
        } catch (IOException e) {
            log.debug(e.getMessage(), e);
            throw new RestApiException(e.getMessage());
        }

        // 调用fileService上传图片
        return upload(fileItem, uploadParam, response, startTime);
    }

    /**
     * Builds a fresh SimpleDateFormat on each call, so nothing is shared between threads.
     */
    private String getDateStr() {
        Calendar cale = Calendar.getInstance();
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMM");
        return sf.format(cale.getTime());
    }

    /**
     * A KDException from FilePathUtil goes to AttachExceptionHandler; if that handler returns
     * normally, the path comes back unchanged.
     */
    @Nullable
    private String dealPath(String path) {
        try {
            path = FilePathUtil.dealPath(path, "image");
        } catch (KDException e) {
            AttachExceptionHandler.dealException(e);
        }

        return path;
    }

    /**
     * Uploads the original together with its thumbnails, or only the compressed original, and
     * fills the response; any exception, including an unsupported extension or bad thumbnail
     * parameters, is logged at debug level and rethrown with one generic message.
     */
    private RestApiServiceData<RestApiImageResult> upload(FileItem fileItem, Map<String, Object> uploadParam, RestApiResponse<RestApiImageResult> response, long startTime) {
        try (InputStream in = fileItem.getInputStream()) {
            String path = fileItem.getPath();

            if (ENABLE_LOG) {
                log.debug("imageupload.beforupload time : " + System.currentTimeMillis());
            }
            // The whole image is read into memory once, because the original item, every thumbnail
            // and the encrypted copy each need their own stream over the same bytes.
            byte[] srcPicData = ByteStreams.toByteArray(in);

            try (ByteArrayInputStream srcPicStream = new ByteArrayInputStream(srcPicData)) {
                //构造原始图的FileItem
                FileItem item = new FileItem(fileItem.getFileName(), processPathString(path, null, fileItem.getFileName()), srcPicStream);

                // 构建缩略图参数，多个
                String thumbnailsParamsStr = (String) uploadParam.get(THUMBNAILS_PARAMS);

                // 未传缩略图参数时使用默认参数
                if (StringUtils.isEmpty(thumbnailsParamsStr)) {
                    thumbnailsParamsStr = getDefaultThumbnailsParams();
                }

                // Each map must carry thumbnailsTag, plus either a numeric scale string or both
                // width and height.
                List<Map<String, Object>> thumbnailsParams = SerializationUtils.fromJsonString(thumbnailsParamsStr, List.class);

                // 创建缩略图
                List<FileItem> picItems = createThumbnails(item, thumbnailsParams, srcPicData);
                // The original goes in at index 0, so urls.get(0) below is always the original's
                // URL.
                picItems.add(0, item);

                long compressPicSize = AttachmentServiceHelper.getCompressPicSize();
                // Nothing has read srcPicStream yet, so available() gives the full byte count;
                // dividing by 1024 gives kilobytes, for example 3,000,000 bytes gives 2929.
                int fileSize = srcPicStream.available() / 1024;

                //判断是否加密存储,若不启用加密存储，按照原逻辑进行处理
                Object encryptStorageParam = uploadParam.get("encryptstorage");
                boolean encryptStorage = Boolean.parseBoolean(String.valueOf(encryptStorageParam));
                if(encryptStorage){
                    // Inserts "kdimg" before the last path segment, so ".../abc.png" becomes
                    // ".../kdimgabc.png"; only the original at index 0 is replaced, and the
                    // thumbnails keep their paths.
                    String pathPrefix = item.getPath().substring(0,StringUtils.lastIndexOf(item.getPath(),"/"));
                    String pathTwo = item.getPath().substring(StringUtils.lastIndexOf(item.getPath(), "/") + 1);
                    String kdImgPath = pathPrefix +"/kdimg"+ pathTwo;
                    item = new FileItem(item.getFileName(),kdImgPath, new ByteArrayInputStream(srcPicData));
                    picItems.set(0, item);
                }
                String url;

                // 上传文件
                if (!(boolean) uploadParam.get("uncompresspic")
                        && compressPicSize != 0 && fileSize > compressPicSize) {
                    url = getFileService().compressPicUpload(item, compressPicSize);
                } else {
                    List<String> urls = getFileService().upload(picItems.toArray(new FileItem[]{}));
                    url = urls.get(0);
                }

                if (ENABLE_LOG) {
                    log.debug("imageupload.afterupload time : " + System.currentTimeMillis());
                }

                // 填充返回结果
                response.getData().setUrl(url);
                response.getData().setFilename(fileItem.getFileName());

                FileRecord fileRecord = new FileRecord();
                fileRecord.setUrl(url);
                fileRecord.setType("1");
                fileRecord.setUserId(RequestContext.get().getCurrUserId());
                fileRecord.setCreateTime(new Date());
                FileRecordUtil.doLog(Collections.singletonList(fileRecord));
            }
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            throw new RestApiException("图片服务请求异常，请查看日志");
        }

        // The time cost covers everything since the first upload method started, name checks
        // included.
        return RestApiServiceData.ofTrue(response, getModelTimeCost(startTime));
    }

    /**
     * Serialized to JSON so the default goes through the same parsing in upload as request
     * parameters do; it yields one thumbnail tagged "s50" at half scale.
     */
    private String getDefaultThumbnailsParams() {
        // 默认缩略图参数（1个）
        Map<String, String> thumbnailsParam = new HashMap<>(2);
        thumbnailsParam.put(THUMBNAILS_TAG, "s50");
        thumbnailsParam.put(THUMBNAILS_SCALE, "0.5");
        List<Map<String, String>> thumbnailsParams = Lists.newArrayList(thumbnailsParam);
        return SerializationUtils.toJsonString(thumbnailsParams);
    }

    /**
     * 根据item.getPath()处理，生成新的目标path
     *
     * @param srcPath       item.getPath()
     * @param thumbnailsTag 缩略图标记，为空或者null时，不会制作缩略图
     * @return foo/bbb_thumbnails_s50.png
     */
    private static String processPathString(String srcPath, String thumbnailsTag, String fileName) {
        String distPath = srcPath.replace("//", "/");
        boolean isMatch;
        if (!distPath.contains(".")) {
            distPath = String.format("%s%s", distPath, fileName);
            isMatch = SUPPORT_FORMAT.stream().anyMatch((format) -> fileName.toLowerCase(Locale.ENGLISH).endsWith(format));
        } else {
            isMatch = SUPPORT_FORMAT.stream().anyMatch((format) -> srcPath.toLowerCase(Locale.ENGLISH).endsWith(format));
        }

        // 不支持的图片格式
        if (!isMatch) {
            String msgFormat = ResManager.loadKDString("仅支持上传图片文件类型：%s", "ImageAction_2", "BOS_PICTURE");
            String msg = String.format(msgFormat, StringUtils.join(SUPPORT_FORMAT.toArray()));
            throw new KDBizException(msg);
        }
        // Keeps everything up to and including the last slash, or an empty string when the path
        // has no slash.
        String prefixWithoutUuid = distPath.substring(0, distPath.lastIndexOf("/") + 1);
        // .png
        String ext = distPath.substring(StringUtils.lastIndexOf(distPath, "."));

        if (StringUtils.isNotBlank(thumbnailsTag)) {
            String prefix = distPath.substring(0, StringUtils.lastIndexOf(distPath, "."));
            // 拼接的缩略图path
            distPath = String.format("%s_thumbnails_%s%s", prefix, thumbnailsTag, ext);
        } else {
            distPath = prefixWithoutUuid + Uuid8.generateShortUuid() + ext;
        }
        return distPath;
    }

    /**
     * 获取文件名中特殊符号，返回匹配的字符串
     *
     * @param fileFullName 文件名
     */
    public String getSpeSymbol(String fileFullName) {
        log.debug("kd.bos.nocode.restapi.service.sys.ImageRestApiServiceImpl.checkSpeSymbol fileName ---- " + fileFullName);
        return AttachmentServiceHelper.checkSpeSymbol(fileFullName);
    }

    /**
     * Protected, so a subclass can supply a different file service.
     */
    protected FileService getFileService() {
        return FileServiceFactory.getImageFileService();
    }

    private long getModelTimeCost(long startTime) {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * 生成缩略图FileItem列表
     * 5MB以内的原图使用ImageUtils生成缩略图，5MB以上使用Image API生成缩略图
     *
     * @param srcPic          原始图的FileItem
     * @param thumbnailParams 缩略图生成用到的参数
     * @param srcPicBtyes     原始图的二进制数据
     */
    private List<FileItem> createThumbnails(FileItem srcPic,
                                            List<Map<String, Object>> thumbnailParams,
                                            byte[] srcPicBtyes) throws IOException {
        List<FileItem> fileItems = new ArrayList<>(10);
        for (int i = 0; i < thumbnailParams.size(); i++) {
            ByteArrayInputStream bis = new ByteArrayInputStream(srcPicBtyes);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Map<String, Object> thumbnailsParam = thumbnailParams.get(i);

            // 缩略图标签,比如 s50
            String thumbTag = (String) thumbnailsParam.get("thumbnailsTag");
            if (StringUtils.isBlank(thumbTag)) {
                // A blank tag would make processPathString produce a uuid name instead of a
                // thumbnail name, so it is rejected here.
                throw new IllegalArgumentException("params error: thumbnails tag is blank");
            }
            // 1, 按照原图大小缩放
            String scale = (String) thumbnailsParam.get("scale");

            // 2. 按照指定大小缩放
            Integer width = (Integer) thumbnailsParam.get("width");
            Integer height = (Integer) thumbnailsParam.get("height");

            // Always 0.0 here, so the rotate branch in createThumbnailsForSmallImage is not
            // reached from this caller.
            double rotateDegree = 0.0;
            if (bis.available() > 5 * FILE_FACTOR) {
                createThumbnailsForBigImage(bos, width, height,
                        StringUtils.isNotBlank(scale) && NumberUtils.isNumber(scale) ? Double.valueOf(scale) : null, srcPicBtyes);
            } else {
                createThumbnailsForSmallImage(bis, bos, scale, width, height, rotateDegree);
            }

            String tmpUrl = processPathString(srcPic.getPath(), thumbTag, srcPic.getFileName());
            // Only thumbnails are marked with the picture-field source; the original stays a plain
            // FileItem.
            fileItems.add(createFileItem(srcPic.getFileName(), tmpUrl, new ByteArrayInputStream(bos.toByteArray())));
        }

        return fileItems;
    }


    /**
     * 小图生成缩略图
     *
     * @param bis          输入流
     * @param bos          输出流
     * @param scale        缩放倍数参数值
     * @param width        宽度参数值
     * @param height       高度参数值
     * @param rotateDegree 倾斜角度，目前为0.0
     */
    private void createThumbnailsForSmallImage(ByteArrayInputStream bis, ByteArrayOutputStream bos, String scale, Integer width, Integer height, double rotateDegree) throws IOException {
        if (StringUtils.isNotBlank(scale) && NumberUtils.isNumber(scale)) {
            if (rotateDegree > 1.0) {
                ImageUtils.rotateAndscale(bis, bos, rotateDegree, Double.parseDouble(scale));
            } else {
                ImageUtils.scale(bis, bos, Double.parseDouble(scale));
            }
        } else if (width != null && height != null) {
            ImageUtils.scale(bis, bos, width, height);
        } else {
            throw new IllegalArgumentException("params error: thumbnails scale is Illegal");
        }
    }

    /**
     * 大图生成缩略图
     *
     * @param out           输出流
     * @param widthDist     宽度输入目标参数值
     * @param heightDist    高度输入目标参数值
     * @param rate          缩放倍数输入参数值
     * @param srcPicBytes   原始图的二进制数据
     */
    private void createThumbnailsForBigImage(OutputStream out, Integer widthDist, Integer heightDist, Double rate, byte[] srcPicBytes) throws IOException {
        int srcWidth = 0;
        int srcHeight = 0;
        Graphics graphics = null;
        try {
            ImageIcon imageIcon = new ImageIcon(srcPicBytes);
            Image srcImage = imageIcon.getImage();

            srcWidth = imageIcon.getIconWidth();
            srcHeight = imageIcon.getIconHeight();

            // 宽高无效（0或-1）时不生成缩略图
            if (srcWidth == 0 || srcHeight == 0 || srcWidth == -1 || srcHeight == -1) {
                return;
            }

            //根据比例重新计算widthDist和heightDist值
            if (rate != null && rate > 0.0) {
                widthDist = (int) (srcWidth * rate);
                heightDist = (int) (srcHeight * rate);
            }
            BufferedImage bufferedImage = new BufferedImage(widthDist, heightDist, BufferedImage.TYPE_INT_RGB);
            graphics = bufferedImage.getGraphics();
            graphics.drawImage(srcImage, 0, 0, widthDist, heightDist, null);

            ImageIO.write(bufferedImage, "png", out);

            srcImage.flush();
            bufferedImage.flush();

        } finally {
            if (graphics != null) {
                graphics.dispose();
            }
            // Closed even on the early return; closing a ByteArrayOutputStream has no effect, so
            // the caller can still call toByteArray on it.
            out.close();
        }
    }

    /**
     * Wraps the stream in a FileItemExt tagged as coming from a picture field.
     */
    private FileItem createFileItem(String fileName, String path, InputStream in) {
        FileItemExt fileItemExt = new FileItemExt(fileName, path, in);
        fileItemExt.setSource(FileSource.PICTURE_FIELD);
        return fileItemExt;
    }



}
