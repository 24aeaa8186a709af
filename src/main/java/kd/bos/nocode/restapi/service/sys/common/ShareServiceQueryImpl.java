/*
 * Lists the shares of one app, with each share's validity, for paths containing /share/list/
 * followed by digits. execute takes those digits from the full request URL as the app id. list
 * then loads that app's bos_nocode_share records newest first, either all of them or one page, and
 * fetches their matching bos_svc_share records in a single query keyed by shareid. Each share
 * becomes a row that combines fields from both records, and a separate count of the app's shares
 * fills the paging totals.
 */
package kd.bos.nocode.restapi.service.sys.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ShareServiceQueryImpl implements QueryRestApiService {
    private static final Log log = LogFactory.getLog(ShareServiceQueryImpl.class);

    /**
     * Group 1 captures the digits after /share/list/ as the app id. The trailing slash is
     * optional, and find allows text on either side.
     */
    private final static String REGEX = "/share/list/(\\d+)/?";
    private final static Pattern PATTERN = Pattern.compile(REGEX);

    @Override
    public boolean match(String path) {
        return PATTERN.matcher(path).find();
    }

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        String url = param.getRequest().getFullRequestUrl();

        // The pattern is matched again because match only answers yes or no, and the captured id
        // is needed here. If the full URL does not contain it, the request is rejected.
        Matcher matcher = PATTERN.matcher(url);
        if (!matcher.find()) {
            throw new RestApiException("unknown request");
        }
        String appid = matcher.group(1);
        return list(appid, param);
    }

    private RestApiServiceData<RestApiQueryResult> list(String appid, RestApiQueryParam param) {
        long start = System.currentTimeMillis();
        String select1 = "title,image,icon,creator,shareid,url,createdatefield";
        QFilter f1 = new QFilter("appid", "=", appid);
        int pageIndex = param.getPage_no();
        DynamicObject[] shares = new DynamicObject[0];
        // 0则默认所有
        if (pageIndex == 0) {
            shares = BusinessDataServiceHelper.load("bos_nocode_share", select1, new QFilter[]{f1},
                    "createdatefield desc");
        } else {
            // For a positive page_no, one less than it is passed with page_size to load a single
            // page, still ordered by createdatefield descending.
            shares = BusinessDataServiceHelper.load("bos_nocode_share", select1, new QFilter[]{f1},
                    "createdatefield desc", pageIndex - 1, param.getPage_size());
        }
        // The shareid values form a set, so duplicates are queried once, and all linked
        // bos_svc_share records come back in one load instead of one per share.
        Set<Long> ids = Arrays.stream(shares).map(s -> s.getLong("shareid")).collect(Collectors.toSet());
        QFilter f2 = new QFilter("id", "in", ids);
        String select2 = "url,expiretime,state";
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_svc_share", select2, new QFilter[]{f2}, null);
        // Keys are the id read as a string so they compare with shareid, which is also read by
        // getString below.
        Map<String, DynamicObject> map = Arrays.stream(load).collect(Collectors.toMap(d -> d.getString("id"), d -> d));
        RestApiQueryResult result = new RestApiQueryResult();
        List<Map<String, Object>> rows = new ArrayList<>(8);
        result.setRows(rows);
        for (DynamicObject share : shares) {
            HashMap<String, Object> row = new HashMap<>();
            row.put("title", share.getString("title"));
            row.put("icon", share.getString("icon"));
            row.put("bgImage", share.getString("image"));
            DynamicObject creator = share.getDynamicObject("creator");
            row.put("creator", creator.getString("name"));
            row.put("shareTime", share.get("createdatefield"));
            row.put("id", share.get("id"));

            String shareid = share.getString("shareid");
            DynamicObject s = map.get(shareid);
            boolean valid=false;
            // Without a matching service record, the row gets no url or expireTime and valid stays
            // false. The url itself is taken from the bos_nocode_share record.
            if (s != null) {
                row.put("url", share.getString("url"));
                Date expiretime = s.getDate("expiretime");
                row.put("expireTime", expiretime);
                String state = s.getString("state");
                int compare = expiretime.compareTo(new Date());
                // A share is valid only when its state is 0 and it expires after now. For example,
                // state 0 with an expiry one day ahead gives true, while state 1, or a past
                // expiry, gives false.
                valid = "0".equals(state) && compare > 0;
            }
            row.put("valid", valid);
            rows.add(row);
        }
        // The total covers all shares of the app, counted with a separate query regardless of the
        // page loaded above. The DataSet is closed in finally even if counting throws.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_nocode_share",
                "id", new QFilter[]{f1}, null);
        int totalCount;
        try {
            totalCount = dataSet.count("id", true);
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        result.setTotalCount(totalCount);
        result.setPageNo(pageIndex);
        int pageSize = param.getPage_size();
        // This is the ceiling of totalCount over pageSize. With 25 shares and size 10 it is
        // 24/10+1 = 3, so page 3 or above is the last page. With 0 shares, integer division gives
        // 0 and totalPage is 1.
        int totalPage = (totalCount - 1) / pageSize + 1;
        result.setPageSize(pageSize);
        result.setLastPage(pageIndex >= totalPage);
        long end = System.currentTimeMillis();
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(result);
        // The response carries the start and end times taken around the whole listing.
        return RestApiServiceData.ofTrue(response, start, end);
    }

}
