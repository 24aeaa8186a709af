// Stand-in for the platform's kd.bos.dc.utils.AccountUtils: the account of a tenant; every route of it is the one PostgreSQL
// database, whose type and name are read from the connection.
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;

public class AccountUtils {

    /** The routes the platform's data sits on. */
    private static final String[] ROUTES = {"meta", "sys", "basedata", "secd", "log"};

    private AccountUtils() {
    }

    public static Account getCorrectAccount(String accountId, String tenantId) {
        Account account = new Account();
        Connection conn = DB.acquire();
        try {
            String product = conn.getMetaData().getDatabaseProductName();
            for (String route : ROUTES) {
                DBInstance instance = new DBInstance();
                instance.setRouteKey(route);
                instance.setDbtype("PostgreSQL".equals(product) ? "1" : product);
                instance.setDBInsatnce(conn.getCatalog());
                instance.setReadOnly("0");
                account.getDBInstanceList().add(instance);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            DB.release(conn);
        }
        return account;
    }
}
