/*
 * Turns a multi-select basedata value into a map naming the import property and a comma-joined
 * value. The value is a list of maps with optional id, number and name keys. Convert resolves ids
 * by loading each record, using the number field found by getSourceFormNumberKey. That method in
 * turn relies on getSourceFormId for the target form and caches its answer across all instances.
 */
package kd.bos.nocode.restapi.service.save.service.convert;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

class MulBasedata extends BaseConvert {

	/**
	 * Number-field name per basedata form id, shared by all instances and filled on first lookup.
	 */
	static Map<String, String> fromNumberKey = Collections.synchronizedMap(new HashMap<>());

	public MulBasedata(IDataEntityProperty type, Object source) {
		super(type, source);
	}

	/**
	 * Target basedata form id, read lazily from the MulBasedataProp and kept for this instance.
	 */
	String formId;

	@Override
	Object Convert() {
		Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("importprop", "number");
		ArrayList<?> list = (ArrayList<?>) this.getSource();
		StringBuilder sbNumber = new StringBuilder();
		StringBuilder sbName = new StringBuilder();
		for (Object obj : list) {
			Map<?, ?> row = (Map<?, ?>) obj;
			Object id = row.get("id");
			Object number = row.get("number");
			Object name = row.get("name");
			if (name != null) {
				sbName.append(row.get("name"));
				sbName.append(',');
			}
			// An id wins over a number in the same row: the record is loaded and its own number
			// field is used. For rows [{id:5},{number:"B2"}] where record 5's number is "A1", the
			// result is "A1,B2". A failed load records an error and skips only that row.
			if (id != null) {
				String numKey = this.getSourceFormNumberKey();
				DynamicObject object = null;
				try {
					object = BusinessDataServiceHelper.loadSingle(id, this.getSourceFormId(),
							this.getSourceFormNumberKey());
				} catch (Exception e) {
					this.getContext().addErrorInfo(MessageFormat.format("多选基础资料：{0} 类型：{1} 条件id：{2} 未查找到数据",
							this.getType().getName(), this.getSourceFormId(), id.toString()));
					continue;
				}
				sbNumber.append(object.get(numKey));
				sbNumber.append(',');
			} else if (number != null) {
				sbNumber.append(row.get("number"));
				sbNumber.append(',');
			}
		}
		// Drops the trailing comma left by the loop, so "A1,B2," becomes "A1,B2".
		if (sbNumber.length() > 1) {
			sbNumber.deleteCharAt(sbNumber.length() - 1);
		}
		if (sbName.length() > 1) {
			sbName.deleteCharAt(sbName.length() - 1);
		}
		resultMap.put("number", sbNumber.toString());
		// Names are used only when no row gave a number, and then importprop switches to "name".
		if (1 > sbNumber.length() && sbName.length() > 0) {
			resultMap.put("importprop", "name");
			resultMap.put("name", sbName.toString());
		}
		return resultMap;
	}

	String getSourceFormId() {
		if (formId == null) {
			formId = ((MulBasedataProp) this.getType()).getBaseEntityId();
		}
		return formId;
	}

	String getSourceFormNumberKey() {
		String formNumber = fromNumberKey.get(getSourceFormId());
		if (formNumber == null) {
			fromNumberKey.put(formId,
					((BasedataEntityType) MetadataServiceHelper.getDataEntityType(formId)).getNumberProperty());
		}
		return fromNumberKey.get(formId);
	}
}
