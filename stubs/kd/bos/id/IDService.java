// Stand-in for the platform's kd.bos.id.IDService: ids from the one database sequence (the stand-in's ID).
package kd.bos.id;

public class IDService {

    private static final IDService INSTANCE = new IDService();

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId(String accountId, String tableName) {
        return ID.genLongId();
    }
}
