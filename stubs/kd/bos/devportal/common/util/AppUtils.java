// Stand-in for the platform's kd.bos.devportal.common.util.AppUtils: files of app export (metadata paths, deleting a folder).
package kd.bos.devportal.common.util;

import java.io.File;

public class AppUtils {

    private AppUtils() {
    }

    /** Where a metadata file of an export goes: {exportPath}/metadata/{fileName}. */
    public static String getMetaXmlPath(String fileName, String exportPath) {
        return exportPath + "/metadata/" + fileName;
    }

    /** Deletes a file or a folder with everything in it. */
    public static void deleteKd(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteKd(child);
            }
        }
        file.delete();
    }
}
