/*
 * A print-template table cell identified by its row and column ids, holding child controls such as
 * text and images; all fields are plain properties with accessors.
 */
package kd.bos.nocode.restapi.service.print.bean.control;

import java.util.List;

import kd.bos.nocode.restapi.service.print.bean.annotation.FieldType;

/**
 * 表格单元格，可含文本、图片子控件。
 */
public class NDataCell extends NBaseControl {
	private String rowId;
	private String columnId;
	/**
	 * The annotation records that the list's elements are NBaseControl, for code that reads this
	 * field's type information.
	 */
	@FieldType(type = FieldType.Type.LIST, target = NBaseControl.class)
	private List<NBaseControl> children;

	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}

	public String getColumnId() {
		return columnId;
	}

	public void setColumnId(String columnId) {
		this.columnId = columnId;
	}

	public List<NBaseControl> getChildren() {
		return children;
	}

	public void setChildren(List<NBaseControl> children) {
		this.children = children;
	}
}
