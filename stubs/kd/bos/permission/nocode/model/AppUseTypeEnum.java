// Stand-in for the platform's kd.bos.permission.nocode.model.AppUseTypeEnum: the app use a role grants (CUSTOM: may create apps).
package kd.bos.permission.nocode.model;

public enum AppUseTypeEnum {
    NONE, ALL, CUSTOM, OWN, VIEW_ALL;

    /** The value the designer sends and reads back as useType. */
    public String getValue() {
        return name().toLowerCase();
    }

    public static AppUseTypeEnum of(String value) {
        return value == null || value.isEmpty() ? CUSTOM : valueOf(value.toUpperCase());
    }
}
