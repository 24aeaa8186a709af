/*
 * Page setup for a template: paper type, width, height, four margins, a watermark flag, direction
 * and language. It extends NControl and overrides the parent id accessors so they read and write
 * its own parentId field. That field is the only one here with a marker, and the marker is IGNORE;
 * every other field is plain.
 */
package kd.bos.nocode.restapi.service.print.bean.control;

import kd.bos.nocode.restapi.service.print.bean.annotation.FieldType;

public class NPaper extends NControl {
	/**
	 * Because getParentId and setParentId are overridden below, calls made through an NControl
	 * reference read and write this field.
	 */
	@FieldType(type = FieldType.Type.IGNORE)
	private String parentId;

	private String paperType;

	/**
	 * Width, height and the four margins are Number, so each stays null until set.
	 */
	private Number width;

	private Number height;

	private Number marginTop;

	private Number marginBottom;

	private Number marginLeft;

	private Number marginRight;

	/**
	 * A primitive, so it defaults to false; its getter is named getShowWaterMark rather than
	 * isShowWaterMark.
	 */
	private boolean showWaterMark;

	private String paperDirection;

	private String language;

	public void setPaperType(String paperType) {
		this.paperType = paperType;
	}

	public String getPaperType() {
		return this.paperType;
	}

	public void setWidth(Number width) {
		this.width = width;
	}

	public Number getWidth() {
		return this.width;
	}

	public void setHeight(Number height) {
		this.height = height;
	}

	public Number getHeight() {
		return this.height;
	}

	public void setMarginTop(Number marginTop) {
		this.marginTop = marginTop;
	}

	public Number getMarginTop() {
		return this.marginTop;
	}

	public void setMarginBottom(Number marginBottom) {
		this.marginBottom = marginBottom;
	}

	public Number getMarginBottom() {
		return this.marginBottom;
	}

	public void setMarginLeft(Number marginLeft) {
		this.marginLeft = marginLeft;
	}

	public Number getMarginLeft() {
		return this.marginLeft;
	}

	public void setMarginRight(Number marginRight) {
		this.marginRight = marginRight;
	}

	public Number getMarginRight() {
		return this.marginRight;
	}

	public void setShowWaterMark(boolean showWaterMark) {
		this.showWaterMark = showWaterMark;
	}

	public boolean getShowWaterMark() {
		return this.showWaterMark;
	}

	public void setPaperDirection(String paperDirection) {
		this.paperDirection = paperDirection;
	}

	public String getPaperDirection() {
		return this.paperDirection;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLanguage() {
		return this.language;
	}

	@Override
	public String getParentId() {
		return parentId;
	}

	@Override
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

}
