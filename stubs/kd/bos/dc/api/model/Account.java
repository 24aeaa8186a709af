// Stand-in for the platform's kd.bos.dc.api.model.Account: a data centre account's database instances.
package kd.bos.dc.api.model;

import java.util.ArrayList;
import java.util.List;

public class Account {

    private final List<DBInstance> dbInstanceList = new ArrayList<>();

    public List<DBInstance> getDBInstanceList() {
        return dbInstanceList;
    }
}
