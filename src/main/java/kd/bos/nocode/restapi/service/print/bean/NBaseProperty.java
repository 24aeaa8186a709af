/*
 * Holds one set of text style settings: font name and size, foreground and background colour,
 * horizontal and vertical alignment, and padding, each with a plain getter and setter. Every field
 * carries the NOTNULL kind of FieldType, which is kept at run time so reflection can read it.
 * NBasePropertyBlock holds two of these, one for head text and one for the bound control.
 */
package kd.bos.nocode.restapi.service.print.bean;

import kd.bos.nocode.restapi.service.print.bean.annotation.FieldType;

public class NBaseProperty {
	@FieldType(type = FieldType.Type.NOTNULL)
	private String fontName;
	@FieldType(type = FieldType.Type.NOTNULL)
	private Number fontSize;
	@FieldType(type = FieldType.Type.NOTNULL)
	private String foreColor;
	@FieldType(type = FieldType.Type.NOTNULL)
	private String backColor;
	@FieldType(type = FieldType.Type.NOTNULL)
	private String horAlignment;
	@FieldType(type = FieldType.Type.NOTNULL)
	private String verAlignment;
	@FieldType(type = FieldType.Type.NOTNULL)
	private String padding;
	
	public void setFontName(String fontName) {
         this.fontName = fontName;
    }
         
    public String getFontName() {
         return this.fontName;
    }
	public void setFontSize(Number fontSize) {
         this.fontSize = fontSize;
    }
         
    public Number getFontSize() {
         return this.fontSize;
    }
	public void setForeColor(String foreColor) {
         this.foreColor = foreColor;
    }
         
    public String getForeColor() {
         return this.foreColor;
    }
	public void setHorAlignment(String horAlignment) {
         this.horAlignment = horAlignment;
    }
         
    public String getHorAlignment() {
         return this.horAlignment;
    }
	public void setVerAlignment(String verAlignment) {
         this.verAlignment = verAlignment;
    }
         
    public String getVerAlignment() {
         return this.verAlignment;
    }

    /**
     * The padding and back colour accessors sit apart from the others but work the same way, each
     * reading or writing its one field.
     */
    public String getPadding() {
        return padding;
    }

    public void setPadding(String padding) {
        this.padding = padding;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }
}
