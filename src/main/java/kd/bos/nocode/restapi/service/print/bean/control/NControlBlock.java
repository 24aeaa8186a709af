/*
 * One slot in a page or in a child list: an optional head text control, a bound control, title and
 * image margins, a height, a size and a block type. TplBean pages and the children of NFooter and
 * NGroupControl are lists of these.
 */
package kd.bos.nocode.restapi.service.print.bean.control;

import kd.bos.nocode.restapi.service.print.bean.annotation.FieldType;

public class NControlBlock {
	@FieldType(type = FieldType.Type.SPECIAL, target = NBaseControl.class)
	private NBaseControl headText;
	/**
	 * Declared as NControl, so it can hold any subclass, such as NDataGrid, NImage or
	 * NGroupControl, even though the SPECIAL target names only NControl.
	 */
	@FieldType(type = FieldType.Type.SPECIAL, target = NControl.class)
	private NControl bindControl;
	/**
	 * The two margins carry no marker, while height, size and blockType are all marked NOTNULL.
	 */
	private String titleMargin;
	private String imgMargin;
	@FieldType(type = FieldType.Type.NOTNULL)
	private Number height;
	@FieldType(type = FieldType.Type.NOTNULL)
	private Number size;
	@FieldType(type = FieldType.Type.NOTNULL)
	private String blockType;

	public NBaseControl getHeadText() {
		return headText;
	}

	public void setHeadText(NBaseControl headText) {
		this.headText = headText;
	}

	public NControl getBindControl() {
		return bindControl;
	}

	public void setBindControl(NControl bindControl) {
		this.bindControl = bindControl;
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

	public Number getHeight() {
		return height;
	}

	public void setHeight(Number height) {
		this.height = height;
	}

	public Number getSize() {
		return size;
	}

	public void setSize(Number size) {
		this.size = size;
	}

	public String getBlockType() {
		return blockType;
	}

	public void setBlockType(String blockType) {
		this.blockType = blockType;
	}
}
