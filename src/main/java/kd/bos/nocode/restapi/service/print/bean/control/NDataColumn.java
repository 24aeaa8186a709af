/*
 * A grid column that adds only a width to NControl; NDataGrid keeps a list of these.
 */
package kd.bos.nocode.restapi.service.print.bean.control;

public class NDataColumn extends NControl{
	private Number columnWidth;

	public Number getColumnWidth() {
		return columnWidth;
	}

	public void setColumnWidth(Number columnWidth) {
		this.columnWidth = columnWidth;
	}
}
