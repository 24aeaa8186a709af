/*
 * Immutable pair of an icon key and its SVG markup text, both fixed in the constructor.
 */
package kd.bos.nocode.restapi.vo;

/**
 * 图标：标识及 svg 内容
 */
public class Icon {

    private String key;

    private String svg;

    public Icon(String key, String svg) {
        this.key = key;
        this.svg = svg;
    }

    public String getKey() {
        return key;
    }

    public String getSvg() {
        return svg;
    }
}
