// Stand-in for the platform's kd.bos.attachment.util.FileSecurityUtil: quiet close and delete.
package kd.bos.attachment.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class FileSecurityUtil {

    public static void safeClose(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
                // 关闭失败不影响结果
            }
        }
    }

    public static void safeDeleteFile(File file) {
        if (file != null && file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }
}
