// Stand-in for the platform's kd.bos.orm.util.StringUtils: file-name parts of a path.
package kd.bos.orm.util;

public class StringUtils {

    /** The last part of the path. */
    public static String getFilename(String path) {
        return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** The path without its extension. */
    public static String stripFilenameExtension(String path) {
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
    }

    /** The extension without its dot, or null. */
    public static String getFilenameExtension(String path) {
        int dot = path == null ? -1 : path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(dot + 1) : null;
    }
}
