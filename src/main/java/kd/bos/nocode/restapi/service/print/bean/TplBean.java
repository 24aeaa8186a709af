/*
 * Top-level print template: identifiers, the default property block, paper settings, a header, a
 * footer and the content pages. Pages are a list of lists, where each inner list holds the
 * NControlBlock entries of one page in order. The header and the footer share the NFooter type, so
 * each carries its own list of child blocks. Every field except bizappId carries a FieldType
 * marker.
 */
package kd.bos.nocode.restapi.service.print.bean;

import java.util.List;

import kd.bos.nocode.restapi.service.print.bean.annotation.FieldType;
import kd.bos.nocode.restapi.service.print.bean.control.NControlBlock;
import kd.bos.nocode.restapi.service.print.bean.control.NFooter;
import kd.bos.nocode.restapi.service.print.bean.control.NPaper;

public class TplBean {
	@FieldType(type = FieldType.Type.NOTNULL)
	private String id;
	private String bizappId;
	@FieldType(type = FieldType.Type.NOTNULL)
	private String formId;
	@FieldType(type = FieldType.Type.SPECIAL, target = NBasePropertyBlock.class)
	private NBasePropertyBlock baseProperty;
	@FieldType(type = FieldType.Type.SPECIAL, target = NPaper.class)
	private NPaper paper;
	/**
	 * Typed NFooter even though it is the header, so header and footer take exactly the same
	 * fields and child list.
	 */
	@FieldType(type = FieldType.Type.SPECIAL, target = NFooter.class)
	private NFooter header;
	@FieldType(type = FieldType.Type.SPECIAL, target = NFooter.class)
	private NFooter footer;
	/**
	 * The LIST target is List.class, the type of the inner lists, not NControlBlock; the element
	 * type of those inner lists is given only by the generic declaration.
	 */
	@FieldType(type = FieldType.Type.LIST, target = List.class)
	private List<List<NControlBlock>> pages;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}

	public void setBizappId(String bizappId) {
		this.bizappId = bizappId;
	}

	public String getBizappId() {
		return this.bizappId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getFormId() {
		return this.formId;
	}

	public void setBaseProperty(NBasePropertyBlock baseProperty) {
		this.baseProperty = baseProperty;
	}

	public NBasePropertyBlock getBaseProperty() {
		return this.baseProperty;
	}

	public void setPaper(NPaper paper) {
		this.paper = paper;
	}

	public NPaper getPaper() {
		return this.paper;
	}

	/**
	 * The parameter name is capitalized, but the assignment goes through this.header, so the field
	 * is still set.
	 */
	public void setHeader(NFooter Header) {
		this.header = Header;
	}

	public NFooter getHeader() {
		return this.header;
	}

	public void setFooter(NFooter Footer) {
		this.footer = Footer;
	}

	public NFooter getFooter() {
		return this.footer;
	}
	

	public void setPages(List<List<NControlBlock>> pages) {
		this.pages = pages;
	}

	public List<List<NControlBlock>> getPages() {
		return this.pages;
	}
}
