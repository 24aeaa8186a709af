// Stand-in for the platform's kd.bos.servicehelper.util.FileRecordUtil: logs uploaded files in t_host_filerecord.
package kd.bos.servicehelper.util;

import java.sql.Timestamp;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.FileRecord;

public class FileRecordUtil {

    private FileRecordUtil() {
    }

    public static void doLog(List<FileRecord> records) {
        DB.execute(DBRoute.basedata, "create table if not exists t_host_filerecord (furl varchar(500), ftype varchar(10), fuserid bigint, fcreatetime timestamp)");
        for (FileRecord r : records) {
            DB.execute(DBRoute.basedata, "insert into t_host_filerecord (furl, ftype, fuserid, fcreatetime) values (?, ?, ?, ?)",
                    new Object[]{r.getUrl(), r.getType(), r.getUserId(), r.getCreateTime() == null ? null : new Timestamp(r.getCreateTime().getTime())});
        }
    }
}
