// Stand-in for the platform's kd.bos.db.DBRoute: names a database route; every route is the one PostgreSQL database.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute basedata = new DBRoute("basedata");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
