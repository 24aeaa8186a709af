/*
 * A grid row with a required row type and a list of NDataCell entries. As an NBaseControl it also
 * carries its own font, colour and alignment fields.
 */
package kd.bos.nocode.restapi.service.print.bean.control;

import java.util.List;

import kd.bos.nocode.restapi.service.print.bean.annotation.FieldType;

public class NDataRow extends NBaseControl {
	@FieldType(type = FieldType.Type.NOTNULL)
	private String rowType;
	@FieldType(type = FieldType.Type.LIST, target = NDataCell.class)
	private List<NDataCell> cells;

	public String getRowType() {
		return rowType;
	}

	public void setRowType(String rowType) {
		this.rowType = rowType;
	}

	public List<NDataCell> getCells() {
		return cells;
	}

	public void setCells(List<NDataCell> cells) {
		this.cells = cells;
	}
}
