/*
 * A container control that extends NControl directly and nests a list of NControlBlock children.
 * Because those blocks can themselves bind further group controls, blocks can nest to any depth.
 */
package kd.bos.nocode.restapi.service.print.bean.control;

import java.util.List;

import kd.bos.nocode.restapi.service.print.bean.annotation.FieldType;

public class NGroupControl extends NControl {
	@FieldType(type = FieldType.Type.LIST, target = NControlBlock.class)
	private List<NControlBlock> children;
	/**
	 * Height and size are declared here and marked NOTNULL, because this class does not extend
	 * NBaseControl, which is where other controls get those fields.
	 */
	@FieldType(type = FieldType.Type.NOTNULL)
	private Number height;
	@FieldType(type = FieldType.Type.NOTNULL)
	private Number size;

	public List<NControlBlock> getChildren() {
		return children;
	}

	public void setChildren(List<NControlBlock> children) {
		this.children = children;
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
}
