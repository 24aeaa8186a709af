/*
 * Turns a map that describes a referenced base-data record into the same map with its primary key
 * under "id", by querying the referenced entity with one equality filter per map entry. setContext
 * must have been called first, because Convert reads the form id from the context.
 */
package kd.bos.nocode.restapi.service.save.service.convert;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class Basedata extends BaseConvert {
	public Basedata(IDataEntityProperty type, Object source) {
		super(type, source);
	}


	@Override
	Object Convert() {
		MainEntityType met = MetadataServiceHelper.getDataEntityType(this.getContext().getFormId());
		// The source is treated as a map only when the context form's own entity type is base
		// data; otherwise it is returned as is.
		if (met instanceof BasedataEntityType) {
			Map<String, Object> dataMap = (HashMap<String, Object>) this.getSource();
			// A supplied id is kept and no query runs.
			if (dataMap.containsKey("id")) {
				return super.Convert();
			}
			// The id is written into the source map itself, so the caller's map changes too.
			dataMap.put("id", this.queryId(dataMap));
			return dataMap;
		} else {
			return super.Convert();
		}
	}

	private Object queryId(Map<String, Object> dataMap) {
		List<QFilter> filters = new ArrayList<QFilter>();
		for (Map.Entry<String, Object> stringObjectEntry : dataMap.entrySet()) {
			if (stringObjectEntry.getValue() instanceof Map) {
				Map<String, Object> ref = (Map<String, Object>) stringObjectEntry.getValue();
				for (Entry<String, Object> objectEntry : ref.entrySet()) {
					// Nested maps become dotted paths, so {"group":{"number":"G1"}} yields the
					// filter group.number = G1.
					filters.add(new QFilter(MessageFormat.format("{0}.{1}", stringObjectEntry.getKey(), objectEntry.getKey()), "=", objectEntry.getValue()));
				}
			} else {
				filters.add(new QFilter(stringObjectEntry.getKey(), "=", stringObjectEntry.getValue()));
			}
		}
		return getPk(((BasedataProp) this.getType()).getBaseEntityId(), filters.toArray(new QFilter[filters.size()]));
	}

	private static Object getPk(String formId, QFilter[] filters) {
		List<DynamicObject> ids = QueryServiceHelper.query(formId, "id", filters);
		// Zero matches raise DATA_INVALID and more than one raises DATA_DUPLICATE, so an id is
		// returned only for a unique match.
		if (ids.isEmpty()) {
			throw new RestApiException(RestApiErrorCode.DATA_INVALID,
					MessageFormat.format("类型：{0}，根据条件{1}未查找到数据", formId, Arrays.asList(filters)));
		}
		if (ids.size() == 1) {
			return ids.get(0).get("id");
		}
		throw new RestApiException(RestApiErrorCode.DATA_DUPLICATE,
				MessageFormat.format("类型：{0}，根据条件{1}查找到{2}条记录", formId, Arrays.asList(filters), ids.size()));
	}
}
