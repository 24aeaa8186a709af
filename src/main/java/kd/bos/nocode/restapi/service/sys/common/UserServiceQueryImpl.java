/*
 * Answers REST queries on the bos_user form for paths ending in /user, /user/me or /user/<digits>.
 * execute takes a route segment from the URL, and getFilters turns it into ORM filters: the
 * current user, the caller's list filters with department tokens rewritten, or a single id.
 * recursiveDeptFilter then adds any deptId query-string constraint, and the users are loaded and
 * flattened into response maps. The "me" route also adds theme data and permission flags to each
 * row, plus URL prefixes; other routes attach department managers. A separate distinct-id count
 * over the same filters sets totalCount and lastPage.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.utils.NoCodeOrgServiceHelper;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

public class UserServiceQueryImpl implements QueryRestApiService {

	/**
	 * Used with find(), so "/user" may sit anywhere but must be followed only by an optional
	 * "/..." tail up to the end: "/api/user/me" matches, "/api/users" does not.
	 */
	private static final String REGEX = "/user(/.*)?$";

	private static final Pattern PATTERN = Pattern.compile(REGEX);

	private static final String BOS_USER = "bos_user";

	private static final String UID = "id";

	private static final Log log = LogFactory.getLog(UserServiceQueryImpl.class);

	@Override
	public boolean match(String path) {
		return PATTERN.matcher(path).find();
	}

	/**
	 * Formats birthdays as eight digits, e.g. 15 March 1990 becomes 19900315.
	 */
	private final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMdd");

	enum Gender {
		Male("1", "男"), Female("2", "女"), Unknown("0", "保密");

		final String key;
		final String value;

		Gender(String key, String value) {
			this.key = key;
			this.value = value;
		}

		/**
		 * A key that matches no constant, including null, yields Unknown.
		 */
		public static Gender find(String key) {
			for (Gender value : values()) {
				if (value.key.equals(key)) {
					return value;
				}
			}
			return Unknown;
		}
	}

	@Override
	public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
		// Both the param and its request get the form id, so the filter helpers and loaders below
		// all target bos_user.
		param.setFormId(BOS_USER);
		param.getRequest().setFormId(BOS_USER);

		String router = getRouter(param);

		String selectFields = "id, number, name, gender, birthday, phone, email, ispartjob, dpt, position, isincharge, entryentity";

		// Throws RestApiException when the route is none of "me", empty or all digits, so nothing
		// is loaded for unknown routes.
		QFilter[] filters = getFilters(param, selectFields);

		long startTime = System.currentTimeMillis();

		// Runs after getFilters, so the deptId constraint is added on top of the route's filters
		// and is also used by the later total count.
		filters = recursiveDeptFilter(param, filters);

		DynamicObject[] dynamicObjects = new DynamicObject[0];

		// page_no 0 loads every match; otherwise the API page number is 1-based and load takes a
		// 0-based index, e.g. page_no 2 with page_size 20 asks for index 1.
		if (param.getPage_no() == 0) {
			dynamicObjects =
					BusinessDataServiceHelper.load(BOS_USER, selectFields, filters, param.getOrder_by());
		} else {
			dynamicObjects = BusinessDataServiceHelper.load(BOS_USER, selectFields,
					filters, param.getOrder_by(), param.getPage_no() - 1,
					param.getPage_size());

		}
		// Only these six columns are formatted; the map keyed by id lets each raw object find its
		// formatted row. Collectors.toMap throws if two rows share an id.
		List<Map<String, Object>> formattedRows =
				PropertyHandleUtil.toMapListRootByColumn(BOS_USER, "$", dynamicObjects, Sets.newHashSet("id", "name", "number", "gender", "phone", "email"));
		// 索引转Map
		Map<Object, Map<String, Object>> id2FormattedRow = formattedRows.stream().collect(Collectors.toMap(e -> e.get("id"), Function.identity()));

		List<Map<String, Object>> resultList = new ArrayList<>(dynamicObjects.length);

		List<Long> userIds =
				Arrays.stream(dynamicObjects).map(e -> e.getLong("id")).collect(Collectors.toList());

		// Avatar paths are fetched for all loaded users in one call rather than per row.
		Map<Long, String> userAvatarPathMap = UserServiceHelper.getUserAvatarPath(userIds, false);

		for (DynamicObject dynamicObject : dynamicObjects) {
			Object id = dynamicObject.get("id");
			Map<String, Object> formattedRow = id2FormattedRow.get(id);
			HashMap<String, Object> ret = new HashMap<>();

			ret.put("number", formattedRow.get("number"));
			ret.put("id", id);
			ret.put("name", formattedRow.get("name"));

			long userId = dynamicObject.getLong("id");
			String imgURL = userAvatarPathMap.get(userId);

			String avatar;
			// Users with no stored avatar get the default person image instead of a URL.
			if (org.apache.commons.lang3.StringUtils.isEmpty(imgURL)) {
				avatar = "/images/pc/emotion/default_person_82_82.png";
			} else {
				avatar = getFullImageUrl(imgURL);
			}

			ret.put("avatar", avatar);

			ret.put("gender", formattedRow.get("gender"));

			// Birthday defaults to an empty string so the key is present even when the date is
			// null.
			ret.put("birthday", "");
			if (dynamicObject.getDate("birthday") != null) {
				ret.put("birthday", FORMAT.format(dynamicObject.getDate("birthday")));
			}

			ret.put("phone", formattedRow.get("phone"));
			ret.put("email", formattedRow.get("email"));

			// org维度去重
			Map<String, Map<String, Object>> orgs = new TreeMap<>();

			// Entries without a department are skipped; because the TreeMap is keyed by department
			// number, a department listed twice keeps the last entry's isincharge, and orgs come
			// out sorted by number.
			DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
			for (DynamicObject object : entryentity) {
				Optional<DynamicObject> dptOp = Optional.ofNullable(object.getDynamicObject("dpt"));
				dptOp.ifPresent(dpt -> {
					HashMap<String, Object> org = new HashMap<>();
					org.put("orgNum", dpt.get("number"));
					org.put("orgName", dpt.getString("name"));
					org.put("isIncharge", object.get("isincharge"));
					orgs.put(dpt.getString("number"), org);
				});
			}
			ret.put("orgs", orgs.values());

			resultList.add(ret);

			// The "me" filter matches only the current user, so this block usually runs once;
			// theme config is stored per user id and parsed from JSON.
			if ("me".equalsIgnoreCase(router)) {
				long currUserId = RequestContext.get().getCurrUserId();
				QFilter filter = new QFilter("uid", "=", currUserId);
				DynamicObject theme = BusinessDataServiceHelper.loadSingleFromCache("bos_nocode_theme_config", new QFilter[]{filter});
				if (theme != null) {
					String config = theme.getString("config");
					JSONObject jsonObject = JSON.parseObject(config);
					ret.put("themeInfo", jsonObject);
				}

				boolean admin = NoCodePermHelper.checkUserPlatManageInNoCode();
				ret.put("isAdminUser", admin);
				// Platform administrators may always create apps; others need the app-create
				// permission.
				ret.put("createApp", admin || NoCodePermHelper.checkUserAppCreateInNoCode());
			}


		}

		RestApiQueryResult result = new RestApiQueryResult();
		result.setRows(resultList);

		// Exactly one extra branch applies: "me" gets URL prefixes; without deptId the managers
		// come from an org-number filter, otherwise from deptId itself.
		if ("me".equalsIgnoreCase(router)) {
			// 获取附件前缀URL
			result.getExtra().put("attachmentUrl", UrlService.getAttachmentPrefixUrl());
			// 获取图片前缀URL
			result.getExtra().put("imageUrl", UrlService.getImageFullUrl(""));
		} else if (StringUtils.isBlank((String) param.getRequest().getHttpQueryString().get("deptId"))) {
			result.getExtra().put("managers", getManger(filters));
		} else if (StringUtils.isNotBlank((String) param.getRequest().getHttpQueryString().get("deptId"))) {
			result.getExtra().put("managers", getMangerByDeptId((String) param.getRequest().getHttpQueryString().get("deptId")));
		}

		// Counts distinct ids over the same filters. lastPage holds when the page came back short
		// or page_no * page_size reaches the total, e.g. page 3 of size 20 with 55 users gives 60
		// >= 55. If counting fails, totalCount stays unset and only the short-page test decides.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), BOS_USER, "id", filters, null)) {
			int totalCount = dataSet.count("id", true);
			result.setTotalCount(totalCount);
			result.setLastPage(result.getRows().size() < param.getPage_size()
					|| param.getPage_no() * param.getPage_size() >= totalCount);

		} catch (Exception e) {
			result.setLastPage(result.getRows().size() < param.getPage_size());
			log.debug("查询总数报错", new RestApiException(e));
		}
		result.setPageNo(param.getPage_no());
		result.setPageSize(param.getPage_size());

		RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
		response.setData(result);

		long endTime = System.currentTimeMillis();
		return RestApiServiceData.ofTrue(response, startTime, endTime);
	}

	private List<Map<String, Object>> getMangerByDeptId(String deptId) {
		// Pseudo-department tokens have no managers; any other value must parse as a long or
		// parseLong throws.
		if ("noOrg".equals(deptId) || deptId.startsWith("externalUserType")) {
			return new ArrayList<>(0);
		}
		return getManagerByOrgId(Long.parseLong(deptId));
	}

	/**
	 * Requests from the admin-org source only search on number and name.
	 */
	private static boolean fromAdminOrg(RestApiQueryParam param) {
		return Objects.equals(param.getRequest().getHttpQueryString().get("source"), "bos_adminorg");
	}

	private List<Map<String,Object>> getManger(QFilter[] filters) {
		// Uses the first entryentity.dpt.number filter with a value; the value is cast to String.
		// No such filter means an empty manager list.
		String orgNumber = Arrays.stream(filters)
				.filter(e -> e.getProperty().equalsIgnoreCase("entryentity.dpt.number"))
				.filter(e -> Objects.nonNull(e.getValue()))
				.map(e -> (String) e.getValue())
				.findFirst()
				.orElse("");
		if (StringUtils.isEmpty(orgNumber)) {
			return new ArrayList<>(0);
		}
		long orgId = NoCodeOrgServiceHelper.getOrgIdByOrgNumber(orgNumber);

		return getManagerByOrgId(orgId);
	}

	private List<Map<String, Object>> getManagerByOrgId(long orgId) {
		// An id of -1 is treated as no organization and yields an empty list.
		if (orgId == -1L) {
			return Lists.newArrayList();
		}
		List<Long> managersOfOrg = UserServiceHelper.getManagersOfOrg(orgId);
		List<Map<String, Object>> userInfos = UserServiceHelper.get(managersOfOrg, new String[]{"id", "name", "enable"}, null);
		if (CollectionUtils.isEmpty(userInfos)) {
			return new ArrayList<>(0);
		}

		// Keeps only managers whose enable flag is "1" and returns id plus localized name, using
		// "" when the name is missing.
		return userInfos.stream().filter(e -> "1".equalsIgnoreCase((String) e.get("enable")))
				.map(e -> {
					Object id = e.get("id");
					ILocaleString name = (ILocaleString) e.get("name");
					Map<String, Object> map = new HashMap<>(2);
					map.put("id", id);
					map.put("name", Objects.isNull(name) ? "" : name.getLocaleValue());
					return map;
				})
				.collect(Collectors.toList());
	}



	private QFilter[] recursiveDeptFilter(RestApiQueryParam param, QFilter[] filters) {
		// deptId is the department chosen by the caller; an empty or absent value returns a copy
		// of the filters unchanged.
		String deptId = (String) param.getRequest().getHttpQueryString().get("deptId");

		List<QFilter> filterList = Lists.newArrayList(filters);

		if (StringUtils.isNotEmpty(deptId)) {

			// The root organization adds no restriction, so every user matching the other filters
			// is returned.
			if (String.valueOf(OrgUnitServiceHelper.getRootOrgId()).equals(deptId)) {
				return filters;
			}

			// "noOrg" selects users with no department whose user type falls in category "1".
			if ("noOrg".equalsIgnoreCase(deptId)) {
				List<Long> userTypeIds = UserUtils.getUserTypeByCategory("1");
				QFilter userTypesFilter = UserUtils.getUserTypesLikeFilter(userTypeIds);

				filterList.add(QFilter.isNull("entryentity.dpt")
						.and(userTypesFilter));

			} else if (deptId.startsWith("externalUserType")) {
				// Bare "externalUserType" matches all category "2" user types here. A suffix such
				// as "externalUserType5" matches type 5 alone, and a blank suffix passes an empty
				// type list.
				if ("externalUserType".equals(deptId)) {
					List<Long> userTypeIds = UserUtils.getUserTypeByCategory("2");
					filterList.add(UserUtils.getUserTypesLikeFilter(userTypeIds));
				} else {
					String userTypeId = kd.bos.dataentity.utils.StringUtils.substringAfterLast(deptId, "externalUserType");

					if (kd.bos.dataentity.utils.StringUtils.isNotBlank(userTypeId)) {
						List<Long> userTypeIds = new ArrayList<>(1);
						userTypeIds.add(Long.valueOf(userTypeId));
						filterList.add(UserUtils.getUserTypesLikeFilter(userTypeIds));
					} else {
						filterList.add(UserUtils.getUserTypesLikeFilter(new ArrayList<>()));
					}
				}
			} else {
				// Any other value must be a numeric org id. The filter covers that org and all its
				// descendants in view "01", so users in sub-departments are included.
				List<Long> orgIds = Lists.newArrayList(Long.parseLong(deptId));

				// 获取指定组织下所有的子组织
				List<Long> allSubordinateOrgs = OrgViewUtils.getSubOrgIdIncludeGrand("01", orgIds, true,
						null);

				log.debug("获取指定组织下所有的子组织：{}", allSubordinateOrgs);

				QFilter filter = new QFilter("entryentity.dpt", "in", allSubordinateOrgs);
				filterList.add(filter);

			}
		}

		return filterList.toArray(new QFilter[0]);
	}

	private <T> String getRouter(RestApiParam<T> param) {
		String url = param.getRequest().getUrl();
		// Takes the text after the first "/user" and strips up to its first slash: "/api/user/me"
		// gives "me", "/api/user/123" gives "123". "/api/user" splits into one part and gives "".
		String[] split = url.split("/user");
		if (split.length < 2) {
			return "";
		}
		String ret = split[1];
		if (ret.contains("/")) {
			return ret.substring(ret.indexOf('/') + 1);
		}
		return ret;
	}

	private QFilter[] getFilters(RestApiQueryParam param, String selectFields) {

		Long uid = RequestContext.get().getCurrUserId();
		String router = getRouter(param);
		// "me" ignores any caller filters and always returns just the logged-in user.
		if ("me".equalsIgnoreCase(router)) {//查询登录用户的人员基本信息
			return new QFilter[]{new QFilter(UID, "=", uid)};
		} else if (StringUtils.isEmpty(router)) {//查询人员信息列表
			// The comma-separated select list becomes the set of searchable fields, trimmed, e.g.
			// " number" becomes "number".
			Set<String> selectFieldSet = Arrays.stream(selectFields.split(",")).map(String::trim).collect(Collectors.toSet());

			Set<String> searchFields = fromAdminOrg(param) ? Sets.newHashSet("number", "name") : selectFieldSet;
			Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param, searchFields);
			QFilter[] filters = qFilterPair.getValue();
			return Arrays.stream(filters)
					.filter(Objects::nonNull)
					.map(e -> {
						// Only department-number filters are rewritten; their value is cast to
						// String, so a non-string value fails with ClassCastException.
						if (! "entryentity.dpt.number".equalsIgnoreCase(e.getProperty())) {
							return e;
						}
						String orgId = (String) e.getValue();

						if ("noOrg".equalsIgnoreCase(orgId)) {
							List<Long> userTypeIds = UserUtils.getUserTypeByCategory("1");
							QFilter userTypesFilter = UserUtils.getUserTypesLikeFilter(userTypeIds);

							return QFilter.isNull("entryentity.dpt")
									.and(userTypesFilter);

						} else if (orgId.startsWith("externalUserType")) {

							// Unlike recursiveDeptFilter, bare "externalUserType" here passes an
							// empty type list rather than category "2" types.
							if ("externalUserType".equals(orgId)) {
								return UserUtils.getUserTypesLikeFilter(new ArrayList<>());
							}

							String userTypeId = kd.bos.dataentity.utils.StringUtils.substringAfterLast(orgId, "externalUserType");

							if (kd.bos.dataentity.utils.StringUtils.isNotBlank(userTypeId)) {

								List<Long> userTypeIds = new ArrayList<>(1);
								userTypeIds.add(Long.valueOf(userTypeId));

								return UserUtils.getUserTypesLikeFilter(userTypeIds);
							} else {
								return UserUtils.getUserTypesLikeFilter(new ArrayList<>());
							}
						}
						return e;
					})
					.filter(Objects::nonNull)
					.toArray(QFilter[]::new);
		} else if (router.matches("\\d+")) {//查询指定用户的人员基本信息
			return new QFilter[]{new QFilter(UID, "=", Long.parseLong(router))};
		}

		throw new RestApiException("unknown request");
	}

	String getFullImageUrl(String avatarPath) {
		// Absolute http(s) URLs and five built-in system avatars are returned as they are; any
		// other relative path is turned into an authorization-checked image URL.
		if (!avatarPath.toLowerCase(Locale.ENGLISH).startsWith("http")
				&& !"/icons/pc/other/superAdministrators_38_38.png".equals(avatarPath)
				&& !"/private/universe_ad.png".equals(avatarPath)
				&& !"/private/super_ad.png".equals(avatarPath)
				&& !"/private/audit_ad.png".equals(avatarPath)
				&& !"/private/safe_ad.png".equals(avatarPath)
		) {
			avatarPath = UrlService.getCheckAuthImageUrl(avatarPath);
		}
		return avatarPath;
	}
}
