// Stand-in for the platform's kd.bos.basedataref.BaseDataCheckRefrence: the table of references to a basic data
// (<table>_r: referencing entity, referencing id).
package kd.bos.basedataref;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BaseDataCheckRefrence {

    public void createRefTable(DBRoute route, BaseDataRefenceKey key) {
        DB.execute(route, "create table if not exists " + key.getBaseTableName() + "_r (fid bigint, frefentity varchar(100), frefid bigint)");
    }
}
