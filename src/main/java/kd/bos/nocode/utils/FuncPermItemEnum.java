/*
 * Maps each form function permission between its permission-service id and its front-end number;
 * both lookups scan all constants and return null when none matches.
 */
package kd.bos.nocode.utils;

/**
 * 表单的功能权限项：id 为权限服务中的权限项，number 为前端使用的标识
 */
public enum FuncPermItemEnum {
    view("nc_view", "view"),
    /**
     * This is the one constant whose front-end number differs from its name: the front end calls
     * it "add".
     */
    input("nc_input", "add"),
    edit("nc_edit", "edit"),
    delete("nc_delete", "delete"),
    /**
     * The leading underscore is needed because import is a Java keyword; the front-end number is
     * still "import".
     */
    _import("nc_import", "import"),
    export("nc_export", "export"),
    statistic("nc_statistic", "statistic");

    private final String id;
    private final String number;

    FuncPermItemEnum(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * A null argument also gives null, because equals is called on each constant's id.
     */
    public static FuncPermItemEnum getById(String id) {
        for (FuncPermItemEnum e : values()) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }

    public static FuncPermItemEnum getByNum(String number) {
        for (FuncPermItemEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
