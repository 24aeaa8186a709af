// Stand-in for the platform's kd.bos.web.actions.utils.FilePathUtil: checks a storage path (no parent-directory steps).
package kd.bos.web.actions.utils;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class FilePathUtil {

    private FilePathUtil() {
    }

    /** @param type attach / image */
    public static String dealPath(String path, String type) {
        if (path == null || path.contains("..")) {
            throw new KDException(new ErrorCode("ILLEGAL_PATH", "非法路径"), path);
        }
        return path.replace('\\', '/');
    }
}
