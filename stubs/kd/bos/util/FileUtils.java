// Stand-in for the platform's kd.bos.util.FileUtils.
package kd.bos.util;

public class FileUtils {

    private FileUtils() {
    }

    /** The path with control characters taken out; a '%' (how the code writes a path's separators) is a separator. */
    public static String cleanString(String path) {
        return path == null ? null : path.replaceAll("[\\x00-\\x1f]", "").replace('%', '/');
    }
}
