/*
 * A table control that keeps every NBaseControl field and adds a list of rows and a list of
 * columns, each marked LIST with its element class as the target.
 */
package kd.bos.nocode.restapi.service.print.bean.control;

import java.util.List;

import kd.bos.nocode.restapi.service.print.bean.annotation.FieldType;

public class NDataGrid extends NBaseControl {
	/**
	 * Rows and columns are separate lists; nothing here ties the number of cells in a row to the
	 * number of columns.
	 */
	@FieldType(type = FieldType.Type.LIST, target = NDataRow.class)
	private List<NDataRow> rows;
	@FieldType(type = FieldType.Type.LIST, target = NDataColumn.class)
	private List<NDataColumn> columns;

	public List<NDataRow> getRows() {
		return rows;
	}

	public void setRows(List<NDataRow> rows) {
		this.rows = rows;
	}

	public List<NDataColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<NDataColumn> columns) {
		this.columns = columns;
	}
}
