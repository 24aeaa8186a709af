/*
 * Groups a template's default layout settings: one NBaseProperty for head text, one for the bound
 * control, a numeric row margin and height, and title and image margins kept as strings. TplBean
 * holds one of these as its baseProperty.
 */
package kd.bos.nocode.restapi.service.print.bean;

import kd.bos.nocode.restapi.service.print.bean.annotation.FieldType;

public class NBasePropertyBlock {
	/**
	 * SPECIAL is paired with a target class, here NBaseProperty, so the nested type can be read
	 * from the marker itself.
	 */
	@FieldType(type = FieldType.Type.SPECIAL, target = NBaseProperty.class)
	private NBaseProperty headTextProp;
	@FieldType(type = FieldType.Type.SPECIAL, target = NBaseProperty.class)
	private NBaseProperty bindControlProp;
	/**
	 * The four plain settings below are all marked NOTNULL, while the two nested style objects
	 * above are marked SPECIAL.
	 */
	@FieldType(type = FieldType.Type.NOTNULL)
	private Number rowMargin;
	@FieldType(type = FieldType.Type.NOTNULL)
	private Number height;
	@FieldType(type = FieldType.Type.NOTNULL)
	private String titleMargin;
	@FieldType(type = FieldType.Type.NOTNULL)
	private String imgMargin;


	public NBaseProperty getHeadTextProp() {
		return headTextProp;
	}
	public void setHeadTextProp(NBaseProperty headTextProp) {
		this.headTextProp = headTextProp;
	}
	public NBaseProperty getBindControlProp() {
		return bindControlProp;
	}
	public void setBindControlProp(NBaseProperty bindControlProp) {
		this.bindControlProp = bindControlProp;
	}
	public Number getRowMargin() {
		return rowMargin;
	}
	public void setRowMargin(Number rowMargin) {
		this.rowMargin = rowMargin;
	}
	public Number getHeight() {
		return height;
	}
	public void setHeight(Number height) {
		this.height = height;
	}
	public String getTitleMargin() {
		return titleMargin;
	}
	public void setTitleMargin(String titleMargin) {
		this.titleMargin = titleMargin;
	}
	public String getImgMargin() {
		return imgMargin;
	}
	public void setImgMargin(String imgMargin) {
		this.imgMargin = imgMargin;
	}
}
