// Stand-in for the platform's kd.bos.web.actions.utils.FileUploadUrlUtil: random storage paths for uploads.
package kd.bos.web.actions.utils;

import java.util.UUID;

public class FileUploadUrlUtil {

    private FileUploadUrlUtil() {
    }

    /** 上传请求自带路径：本替身不带 */
    public static boolean isFileUploadWithUrl() {
        return false;
    }

    /** 附件路径：随机目录下的文件名 */
    public static String getAttachmentRandomUrl(String fileName) {
        return "/attachment/" + random() + "/" + fileName;
    }

    /** 图片路径：随机目录（由调用方拼上随机文件名） */
    public static String getImageRandomUrl(String fileName) {
        return random() + "/";
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
