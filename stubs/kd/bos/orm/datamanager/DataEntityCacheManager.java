// Stand-in for the platform's kd.bos.orm.datamanager.DataEntityCacheManager: the ORM's row cache of a table (the stand-in
// ORM reads the database every time, so there is nothing to drop).
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {

    public DataEntityCacheManager(String tableName) {
    }

    public void removeByDt() {
    }
}
