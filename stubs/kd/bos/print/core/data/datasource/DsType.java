// Stand-in for the platform's kd.bos.print.core.data.datasource.DsType: kinds of print data source.
package kd.bos.print.core.data.datasource;

public enum DsType {
    MAIN("Main"), MAIN_REPORT("MainReport"), ENTRY("Entry"), SYS("Sys");

    private final String value;

    DsType(String value) {
        this.value = value;
    }

    public static DsType from(String value) {
        for (DsType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return MAIN;
    }
}
