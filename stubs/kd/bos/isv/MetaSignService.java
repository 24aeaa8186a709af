// Stand-in for the platform's kd.bos.isv.MetaSignService: keeps the ISV signature of a form's metadata (t_meta_formsign).
package kd.bos.isv;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MetaSignService {

    private String appGroup;

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public void insertSign(String formNumber, String sign) {
        if (sign == null) {
            return;
        }
        DB.execute(DBRoute.meta, "create table if not exists t_meta_formsign (fnumber varchar(100) primary key, fsign text)");
        DB.execute(DBRoute.meta, "delete from t_meta_formsign where fnumber = ?", new Object[]{formNumber});
        DB.execute(DBRoute.meta, "insert into t_meta_formsign (fnumber, fsign) values (?, ?)", new Object[]{formNumber, sign});
    }
}
