/*
 * Holds a property and a raw value for one field. This base form hands the value back unchanged.
 * Subclasses override Convert and read the context that is set after construction.
 */
package kd.bos.nocode.restapi.service.save.service.convert;

import kd.bos.dataentity.metadata.IDataEntityProperty;

class BaseConvert {
	private FormatConverterContext context;
	private IDataEntityProperty type;

	public FormatConverterContext getContext() {
		return this.context;
	}

	public IDataEntityProperty getType() {
		return this.type;
	}

	Object getSource() {
		return source;
	}

	public void setContext(FormatConverterContext context) {
		this.context = context;
	}

	private Object source;

	public BaseConvert(IDataEntityProperty type, Object source) {
		this.source = source;
		this.type = type;
	}

	Object Convert() {
		return this.source;
	}
}
