/*
 * Records ratings of templates for requests whose path contains "/template/comment". Each entry in
 * the request's data list becomes a new bos_nocode_tpl_comment record, stamped with the current
 * time and the calling user's id. Every entry is checked before anything is written, so one bad
 * entry throws and none of them are saved. The records are then saved together in one call.
 */
package kd.bos.nocode.restapi.service.sys.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TemplateInfoServiceSaveImpl implements SaveRestApiService {

	private static final String REGEX = "/template/comment/?";

	private static final Pattern PATTERN = Pattern.compile(REGEX);

	private static final String BOS_NOCODE_TPL_COMMENT = "bos_nocode_tpl_comment";

	private static final Log logger = LogFactory.getLog(TemplateInfoServiceSaveImpl.class);

	@Override
	public boolean match(String path) {
		// find() matches anywhere in the path, so "/api/template/comment/1" is accepted as well as
		// "/template/comment".
		return PATTERN.matcher(path).find();
	}

	@Override
	public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
		ArrayList<DynamicObject> list = new ArrayList<>();
		long start = System.currentTimeMillis();
		for (Map<String, Object> data : param.getDataList()) {

			final String templateid = (String) data.get("templateid");
			if (StringUtil.isEmpty(templateid)) {
				throw new RestApiException("templateid can not be null");
			}

			final String comment = (String) data.get("comment");
			final String score = (String) data.get("score");

			// A null or non-numeric score makes parseInt throw NumberFormatException. Only 0 to 5
			// inclusive passes, so "5" is kept and "6" is rejected.
			final int sc = Integer.parseInt(score);
			if (sc < 0 || sc > 5) {
				throw new RestApiException("invalid score");
			}

			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(BOS_NOCODE_TPL_COMMENT);
			// templateid must parse as a long, so "12a" throws here after the emptiness check has
			// passed.
			dynamicObject.set("templateid", Long.parseLong(templateid));
			dynamicObject.set("comment", comment);
			dynamicObject.set("score", sc);
			dynamicObject.set("createdate", new Date());
			dynamicObject.set("uid", RequestContext.get().getCurrUserId());
			list.add(dynamicObject);
		}

		// Save errors become a false result carrying the internal-error status code. The checks
		// above throw instead of returning a result.
		try {
			SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
		} catch (Exception e) {
			logger.debug("save failed,data list :{}", param.getDataList());
			return RestApiServiceData.ofFalse(RestApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(), e.getMessage(),
					new RestApiResponse<>(), System.currentTimeMillis() - start);
		}

		// This overload takes the start and end timestamps, whereas the failure path passes the
		// elapsed duration.
		return RestApiServiceData.ofTrue(new RestApiResponse<>(), start, System.currentTimeMillis());
	}
}
