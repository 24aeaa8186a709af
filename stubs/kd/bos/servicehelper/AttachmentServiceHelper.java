// Stand-in for the platform's kd.bos.servicehelper.AttachmentServiceHelper: file name checks and the picture compression size.
package kd.bos.servicehelper;

import kd.bos.host.NoCodeHost;

public class AttachmentServiceHelper {

    private static final String SPECIAL = "|/\\:<>?*\"";

    private AttachmentServiceHelper() {
    }

    /** @return 文件名中的特殊字符（|/\:<>?*"），没有时为空串 */
    public static String checkSpeSymbol(String fileName) {
        StringBuilder found = new StringBuilder();
        for (char c : SPECIAL.toCharArray()) {
            if (fileName.indexOf(c) >= 0) {
                found.append(c);
            }
        }
        return found.toString();
    }

    /** 超过该大小（KB）的图片压缩上传，0 为不压缩：主机设置 NOCODE_COMPRESS_PIC_SIZE */
    public static long getCompressPicSize() {
        return Long.parseLong(NoCodeHost.setting("NOCODE_COMPRESS_PIC_SIZE", "0"));
    }
}
