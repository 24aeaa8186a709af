/*
 * Saves the calling user's theme configuration after checking platform-management permission. The
 * whole request data map is serialized to JSON and written to the bos_nocode_theme_config record
 * found by the user's id. If no such record exists, a new one is created. The response holds a
 * result with total count 1.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQuerySingleResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class ThemeServiceSaveImpl implements SaveRestApiService {


	private static final Log logger = LogFactory.getLog(ThemeServiceSaveImpl.class);


	private static final String REGEX = "/theme/?";
	private static final Pattern PATTERN = Pattern.compile(REGEX);

	@Override
	public boolean match(String path) {
		// find() matches "/theme" anywhere in the path, so "/theme/dark" also matches.
		return PATTERN.matcher(path).find();
	}

	@Override
	public RestApiServiceData execute(RestApiSaveParam param) {
		RestApiResponse<RestApiQuerySingleResult> response = new RestApiResponse<>();

		long start = System.currentTimeMillis();
		// The permission check runs before the request data is read, so a failed check leaves the
		// stored config untouched.
		NoCodePermHelper.verifyPlatManage();
		Map<String, Object> config = (Map<String, Object>)param.getRequest().getData();
		String name = (String)config.get("platformName");
		// Only a non-empty name longer than 12 characters is rejected. A missing name, or one of
		// exactly 12 characters, passes.
		if(StringUtils.isNotEmpty(name) && name.length() > 12){
			throw new RestApiException("平台名称不合法");
		}
		String json = JSONObject.toJSONString(config);
		long uid = RequestContext.get().getCurrUserId();

		QFilter filter = new QFilter("uid","=",uid);
		// Loading by uid and creating only when nothing is found means repeat calls overwrite the
		// same record instead of adding new ones.
		DynamicObject info = BusinessDataServiceHelper.loadSingle("bos_nocode_theme_config",new QFilter[]{filter});
		if(info == null){
			info = BusinessDataServiceHelper.newDynamicObject("bos_nocode_theme_config");

		}
		info.set("uid",uid);
		info.set("config",json);
		SaveServiceHelper.save(new DynamicObject[]{info});
		RestApiQuerySingleResult result = new RestApiQuerySingleResult();
		result.setTotalCount(1);
		response.setData(result);
		return RestApiServiceData.ofTrue(response, System.currentTimeMillis() - start);
	}

}
