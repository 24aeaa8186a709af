/*
 * Lists the colour choices for icons, each pairing a colour name with a #rrggbb value. find
 * resolves a colour name while excluding DEF.
 */
package kd.bos.nocode.enums;

/**
 * 图标可选颜色：key 为颜色名，value 为 #rrggbb；DEF 表示直接使用传入的 #rrggbb
 */
public enum ColorEnum {

    /**
     * DEF has an empty value; callers use the given #rrggbb in its place.
     */
    DEF("def", ""),
    BLUE("blue", "#5582F3"),
    LIGHT_BLUE("lightblue", "#3BABFF"),
    CYAN("cyan", "#34BFBF"),
    GREEN("green", "#40C079"),
    ORANGE("orange", "#FF991C"),
    PURPLE("purple", "#9278F0"),
    GRAY("gray", "#A3AAB3"),
    ;

    private final String key;

    private final String value;

    ColorEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按颜色名查找，找不到时返回 null
     */
    public static ColorEnum find(String key) {
        // Case-insensitive match; DEF is skipped, so "def" and null both give null.
        for (ColorEnum c : values()) {
            if (c != DEF && c.key.equalsIgnoreCase(key)) {
                return c;
            }
        }
        return null;
    }
}
