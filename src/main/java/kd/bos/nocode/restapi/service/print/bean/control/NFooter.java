/*
 * A header or footer area: an NBaseControl with an ordered list of NControlBlock children. TplBean
 * uses this type for both its header and its footer.
 */
package kd.bos.nocode.restapi.service.print.bean.control;

import java.util.List;

import kd.bos.nocode.restapi.service.print.bean.annotation.FieldType;

public class NFooter extends NBaseControl {
	@FieldType(type = FieldType.Type.LIST, target = NControlBlock.class)
	private List<NControlBlock> children;

	public void setChildren(List<NControlBlock> children) {
		this.children = children;
	}

	public List<NControlBlock> getChildren() {
		return this.children;
	}
}
