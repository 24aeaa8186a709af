// Stand-in for the platform's kd.bos.util.FileNameUtils: where exported files are kept in the file service.
package kd.bos.util;

public class FileNameUtils {

    /** /tenant/account/app/export/id/fileName */
    public static String getExportFileName(String tenantId, String accountId, String appId, String id, String fileName) {
        return String.format("/%s/%s/%s/export/%s/%s", tenantId, accountId, appId, id, fileName);
    }
}
