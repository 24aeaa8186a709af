// Stand-in for the platform's kd.bos.entity.filter.CompareTypeEnum: the list filter's compare types (id = the operator code).
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("EQ"), NOTEQUAL("NQ"), LIKE("CS"), NOTLIKE("NC"), LEFTLIKE("BG"), RIGHTLIKE("ED"),
    GREATER("BT"), LESS("LT"), GREATEROREQUAL("BQ"), LESSOREQUAL("LQ");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
