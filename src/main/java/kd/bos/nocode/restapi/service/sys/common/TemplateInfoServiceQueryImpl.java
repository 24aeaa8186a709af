/*
 * Answers three read-only template-gallery queries, chosen by the path after "/template/": the
 * trade and domain lists, a page of one template's comments, or a template's detail view. execute
 * matches the full request URL against the same pattern that match uses, taking the action from
 * the first group and the numeric template id from the third. The view query also bumps the
 * template's view counter before reading it. It then gathers the app's forms, roles and workflow
 * names plus the rounded average comment score. Each handler times itself and wraps its result in
 * a successful RestApiServiceData.
 */
package kd.bos.nocode.restapi.service.sys.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiQuerySingleResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.Role;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.bos.workflow.api.model.ProcessTemplate;

import org.jetbrains.annotations.NotNull;

public class TemplateInfoServiceQueryImpl implements QueryRestApiService {
    /**
     * Group 1 is the action and group 3 the optional numeric id, e.g. "/template/view/42" gives
     * "view" and "42".
     */
    private static final String REGEX = "/template/(trades_domains|comment|view)(/(\\d+))?";
    private static final Pattern PATTERN = Pattern.compile(REGEX);
    private static final String BOS_NOCODE_TPL_COMMENT = "bos_nocode_tpl_comment";
    private static final Log log = LogFactory.getLog(TemplateInfoServiceQueryImpl.class);

    @Override
    public boolean match(String path) {
        return PATTERN.matcher(path).find();
    }

    @Override
    public RestApiServiceData execute(RestApiQueryParam param) {
        // The full request URL is matched again here to read the capture groups, since match only
        // returns a boolean.
        String url = param.getRequest().getFullRequestUrl();
        Matcher matcher = PATTERN.matcher(url);
        String action = null;
        if (matcher.find()) {
            action = matcher.group(1);
        }
        assert action != null;
        switch (action) {
            case "trades_domains": {
                return getExtraData();
            }
            case "comment": {
                // The id segment is required here: when it is absent, group 3 is null and
                // Long.parseLong throws NumberFormatException.
                String id = matcher.group(3);
                return getComment(Long.parseLong(id), param);
            }
            case "view": {
                String id = matcher.group(3);
                return getView(Long.parseLong(id));
            }
            default:
                throw new RestApiException("unknown request");
        }
    }

    private RestApiServiceData getView(long id) {
        long start = System.currentTimeMillis();
        DynamicObject template = BusinessDataServiceHelper.loadSingle(id, "bos_nocode_templateconfig");
        if (Objects.isNull(template)) {
            throw new RestApiException("unknown template");
        }
        // The counter update runs as direct SQL on the sys route; any failure is only logged at
        // debug level, so the view is still returned.
        try {
            String sql = "update t_nocode_template_config set fview = fview + 1 where fid = ?";
            DB.execute(DBRoute.of("sys"), sql, new Object[]{id});
        } catch (Exception e) {
            log.debug("模板查次数增加失败:" + e.getMessage());
        }
        RestApiQuerySingleResult result = new RestApiQuerySingleResult();
        QFilter filter = new QFilter("templateid", "=", id);
        double score = 0;
        // Because the filter restricts rows to one template id, grouping by templateid gives at
        // most one row, holding the average score; with no comments the score stays 0.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("tpl_comment", BOS_NOCODE_TPL_COMMENT, "score,templateid",
                new QFilter[]{filter}, "createdate desc");
             DataSet finish = dataSet.groupBy(new String[]{"templateid"}).avg("score").finish()) {
            if (!finish.isEmpty()) {
                Iterator<Row> iterator = finish.iterator();
                Row row = iterator.next();
                score = row.getDouble("score");
            }
        }
        HashMap<String, Object> row = new HashMap<>();
        String appid = template.getString("appid");
        row.put("forms", getForms(appid));
        row.put("roles", getRoles(appid));
        row.put("flows", getFlows(appid));
        // Rounds to two decimals, e.g. 3.456 becomes 345.6, rounds to 346, then 3.46.
        row.put("avg", Math.round(score * 100) / 100.0);
        // The template was loaded before the update, so one is added to report the count including
        // this view, whether or not the update succeeded.
        row.put("view", template.getInt("view") + 1);

        result.setRow(row);
        result.setTotalCount(1);
        long end = System.currentTimeMillis();

        RestApiResponse<RestApiQuerySingleResult> response = new RestApiResponse<>();
        response.setData(result);

        return RestApiServiceData.ofTrue(response, start, end);
    }

    private List<String> getFlows(String appid) {
        List<ProcessTemplate> templates = NoCodeWorkflowServiceHelper.getProcessTemplatesByAppId(appid);
        // Each workflow template contributes its name in the current locale.
        return templates.stream()
                .map(t -> t.getName().getLocaleValue())
                .collect(Collectors.toList());
    }

    private List<String> getRoles(String appid) {
        List<Role> roles = NoCodePermissionServiceHelper.getRoleByAppId(appid);
        // Roles are ordered by ascending sort code before their names are resolved.
        return roles.stream().sorted(Comparator.comparingInt(Role::getSortCode)).map(r -> NoCodePermHelper.getRoleName(r.getName())).collect(Collectors.toList());
    }

    private RestApiServiceData getComment(long id, RestApiQueryParam param) {
        long start = System.currentTimeMillis();
        DynamicObject template = BusinessDataServiceHelper.loadSingle(id, "bos_nocode_templateconfig");
        if (Objects.isNull(template)) {
            throw new RestApiException("unknown template");
        }
        RestApiQueryResult result = new RestApiQueryResult();
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        QFilter filter = new QFilter("templateid", "=", id);
        String select = "uid,score,comment,createdate";

        DynamicObject[] comments;
        int pageIndex = param.getPage_no();
        // Page number 0 loads every comment; otherwise page_no minus one is passed with page_size,
        // so page 1 maps to index 0.
        if (pageIndex == 0) {
            comments = BusinessDataServiceHelper.load(BOS_NOCODE_TPL_COMMENT, select, new QFilter[]{filter}, "createdate desc");
        } else {
            comments = BusinessDataServiceHelper.load(BOS_NOCODE_TPL_COMMENT, select, new QFilter[]{filter}, "createdate desc", pageIndex - 1, param.getPage_size());
        }

        // Each row first copies the four selected fields, then its uid entry is overwritten by a
        // map holding the user's name and avatar.
        for (DynamicObject comment : comments) {
            HashMap<String, Object> row = new HashMap<>();
            rows.add(row);
            for (String key : select.split(",")) {
                row.put(key, comment.get(key));
            }
            DynamicObject user = comment.getDynamicObject("uid");
            String name = user.getString("name");
            long userId = user.getLong("id");
            // The avatar is looked up separately for each comment's user; an empty result falls
            // back to the default person image.
            Map<Long, String> userAvatarPathMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId), false);
            String avatar;
            String imgURL = userAvatarPathMap.get(userId);
            if (StringUtils.isEmpty(imgURL)) {
                avatar = "/images/pc/emotion/default_person_82_82.png";
            } else {
                avatar = getFullImageUrl(imgURL);
            }
            HashMap<String, Object> uid = new HashMap<>();
            uid.put("name", name);
            uid.put("avatar", avatar);

            row.put("uid", uid);
        }
        // The total counts all comments of the template, not just the page loaded.
        int count = ORM.create().count("tpl_comment_count", BOS_NOCODE_TPL_COMMENT, new QFilter[]{filter});
        result.setRows(rows);
        result.setTotalCount(count);
        // Marks the last page when fewer rows than page_size came back or the pages so far cover
        // the count. For example, with count 25 and size 10, page 2 returns 10 rows and 20 < 25,
        // so it is not last; page 3 returns 5 rows, so it is.
        result.setLastPage(result.getRows().size() < param.getPage_size() || param.getPage_no() * param.getPage_size() >= count);
        result.setPageSize(param.getPage_size());
        result.setPageNo(param.getPage_no());
        long end = System.currentTimeMillis();

        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(result);

        return RestApiServiceData.ofTrue(response, start, end);
    }

    private List<Map<String, Object>> getForms(String appid) {
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appid);
        // Skips the app-started menu (its number compared case-insensitively) and any menu without
        // a form id; each remaining menu yields its name and icon image.
        return appMetadata.getAppMenus().stream()
                .filter(menu -> !"bas_appstarted".equalsIgnoreCase(menu.getFormNumber()))
                .filter(menu -> StringUtils.isNotEmpty(menu.getFormId()))
                .map(menu -> {
                    Map<String, Object> map = new HashMap<>();
                    Object icon = getParameterImage(menu);
                    map.put("icon", icon == null ? "" : icon);
                    map.put("name", menu.getName().toString());
                    return map;
                }).collect(Collectors.toList());
    }

    private Object getParameterImage(AppMenuElement menu) {
        String parameter = menu.getParameter();
        // The menu parameter is a JSON object; its "image" value becomes the icon, and a missing
        // key gives "".
        Map<String, Object> paramMap = SerializationUtils.fromJsonString(parameter, Map.class);
        Object image = paramMap.get("image");
        return Objects.isNull(image) ? "" : image;
    }

    private String getFullImageUrl(String avatarPath) {
        // Absolute URLs, checked in lower case with the English locale, and the listed built-in
        // administrator avatars are returned unchanged; any other path is turned into an
        // authorised image URL by UrlService.
        if (!avatarPath.toLowerCase(Locale.ENGLISH).startsWith("http")
                && !"/icons/pc/other/superAdministrators_38_38.png".equals(avatarPath)
                && !"/private/universe_ad.png".equals(avatarPath)
                && !"/private/super_ad.png".equals(avatarPath)
                && !"/private/audit_ad.png".equals(avatarPath)
                && !"/private/safe_ad.png".equals(avatarPath)) {
            avatarPath = UrlService.getCheckAuthImageUrl(avatarPath);
        }

        return avatarPath;
    }

    @NotNull
    private static RestApiServiceData<RestApiQueryResult> getExtraData() {
        long start = System.currentTimeMillis();
        // An empty filter array loads every domain, and likewise every trade below, each reduced
        // to an id and name map.
        DynamicObject[] domains = BusinessDataServiceHelper.load("bos_nocode_tdomains", "id,name", new QFilter[0]);
        List<Map<String, Object>> dl = new ArrayList<>(domains.length);

        for (DynamicObject domain : domains) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", domain.get("id"));
            map.put("name", domain.get("name"));
            dl.add(map);
        }

        DynamicObject[] trades = BusinessDataServiceHelper.load("bos_nocode_ttrades", "id,name", new QFilter[0]);
        List<Map<String, Object>> tl = new ArrayList<>(domains.length);

        for (DynamicObject trade : trades) {
            Map<String, Object> map = new HashMap<>(2);
            map.put("id", trade.get("id"));
            map.put("name", trade.get("name"));
            tl.add(map);
        }

        RestApiQueryResult result = new RestApiQueryResult();
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        // The result holds two rows, the first with the "domains" list and the second with the
        // "trades" list, so the total count is 2.
        HashMap<String, Object> map = new HashMap<>();
        map.put("domains", dl);
        rows.add(map);
        map = new HashMap<>();
        map.put("trades", tl);
        rows.add(map);
        result.setRows(rows);
        result.setTotalCount(2);
        long end = System.currentTimeMillis();

        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(result);

        return RestApiServiceData.ofTrue(response, start, end);
    }
}
