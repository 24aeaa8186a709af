/*
 * Handles REST requests whose path contains /share/save or /share/revoke. execute reads the action
 * from the full request URL using the same pattern that match uses. save builds a NoCodeShare
 * config with an expiry and asks NoCodeShareSerivce for a share URL. It then stores a
 * bos_nocode_share record holding that URL and returns the URL with its formatted expiry. revoke
 * loads such a record by id, checks that the current user created it, and sets the expiretime of
 * the linked bos_svc_share record to now.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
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
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.share.NoCodeShare;
import kd.bos.share.service.NoCodeShareSerivce;

public class ShareServiceSaveImpl implements SaveRestApiService {
    private static final Log logger = LogFactory.getLog(ShareServiceSaveImpl.class);

    /**
     * Group 1 is the action and group 3 the optional numeric id, so "/share/revoke/42" yields
     * "revoke" and "42", while "/share/save" leaves group 3 null.
     */
    private static final String REGEX = "/share/(save|revoke)(/(\\d+))?";
    private static final Pattern PATTERN = Pattern.compile(REGEX);
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DEFAULT_INVALID_TIME = 24 * 60 * 60 * 1000L;
    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is only used inside a block
     * synchronized on it.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public boolean match(String path) {
        // find rather than matches, so the pattern may sit anywhere in the path, with any prefix
        // or trailing text.
        return PATTERN.matcher(path).find();
    }

    @Override
    public RestApiServiceData execute(RestApiSaveParam param) {
        String url = param.getRequest().getFullRequestUrl();
        // The URL is matched again here because match only returns a boolean, and execute needs
        // the groups themselves.
        Matcher matcher = PATTERN.matcher(url);
        String action = null;
        if (matcher.find()) {
            action = matcher.group(1);
        }
        assert action != null;
        switch (action) {
            case "save": {
                return save(param);
            }
            case "revoke": {
                // Null when no digits follow "/revoke", which revoke then rejects through its
                // empty check.
                String id = matcher.group(3);
                return revoke(id);
            }
            default:
                throw new RestApiException("unknown request");
        }
    }

    private RestApiServiceData revoke(String id) {
        long start = System.currentTimeMillis();
        if (StringUtil.isEmpty(id)) {
            throw new RestApiException("invalid id");
        }
        DynamicObject share = BusinessDataServiceHelper.loadSingle(id, "bos_nocode_share");
        // Only the creator may revoke a record, and a missing record gives the same error as
        // another user's record.
        if (share == null || share.getDynamicObject("creator").getLong("id") != RequestContext.get().getCurrUserId()) {
            throw new RestApiException("invalid record");
        }
        Object shareid = share.getLong("shareid");
        DynamicObject r = BusinessDataServiceHelper.loadSingle(shareid, "bos_svc_share");
        // Revoking moves the expiry to the current time instead of deleting anything, so the share
        // stops being valid from now on.
        r.set("expiretime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{r});
        return RestApiServiceData.ofTrue(new RestApiResponse(), System.currentTimeMillis() - start);
    }

    private RestApiServiceData<RestApiQuerySingleResult> save(RestApiSaveParam param) {
        RestApiResponse<RestApiQuerySingleResult> response = new RestApiResponse<>();
        String url = (String) ((Map) param.getRequest().getData()).get("url");
        String time = (String) ((Map) param.getRequest().getData()).get("validTime");
        String appId = (String) ((Map) param.getRequest().getData()).get("appId");
        String formId = (String) ((Map) param.getRequest().getData()).get("formId");
        String type = (String) ((Map) param.getRequest().getData()).get("type");
        String mode = (String) ((Map) param.getRequest().getData()).get("inputMode");
        if (StringUtil.isEmpty(url)) {
            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), "url can not be null", response, 0L);
        }
        long validTime = 0L;
        // validTime arrives as Base64 text of a decimal millisecond count, such as the encoding of
        // "3600000" for one hour. A decoding or number-parsing failure returns DATA_INVALID with
        // the exception message.
        try {
            if (!StringUtil.isEmpty(time)) {
                validTime = Long.parseLong(new String(Base64.getDecoder().decode(time)));
            }
        } catch (Exception e) {
            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), e.getMessage(), response, 0L);
        }
        // A missing time and a decoded zero both fall back to one day.
        if (validTime == 0) {
            validTime = DEFAULT_INVALID_TIME;
        }
        NoCodeShare config = new NoCodeShare();
        // start is used as the share time, as the base for both expiry values, and as the
        // reference for the elapsed time that is returned.
        long start = System.currentTimeMillis();
        config.setShareTime(start);
        config.setExpireTime(start + validTime);
        config.setUrl(url);
        JSONObject context = new JSONObject();
        context.put("appId", appId);
        context.put("formId", formId);
        context.put("type", type);
        context.put("inputMode", mode);
        config.setContext(context.toJSONString());
        String share = new NoCodeShareSerivce().share(config);
        String title = (String) ((Map) param.getRequest().getData()).get("title");
        String image = (String) ((Map) param.getRequest().getData()).get("bgImage");
        String icon = (String) ((Map) param.getRequest().getData()).get("icon");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bos_nocode_share");
        dy.set("title", title);
        dy.set("image", image);
        dy.set("icon", icon);
        dy.set("appid", appId);
        // the share id is the part of the share url between "/share/" and the first "_"
        dy.set("shareid", share.substring(share.indexOf("/share/") + "/share/".length()).split("_")[0]);
        dy.set("creator", RequestContext.get().getCurrUserId());
        dy.set("url", share);

        SaveServiceHelper.save(new DynamicObject[]{dy});

        HashMap<String, Object> row = new HashMap<>();
        row.put("url", share);
        // This is the same instant given to the config as its expiry, so the default of one day
        // gives a time exactly 86,400,000 ms after start, in the server's default time zone.
        Date date = new Date(start + validTime);
        synchronized (FORMAT) {
            row.put("validTime", FORMAT.format(date));
        }
        RestApiQuerySingleResult result = new RestApiQuerySingleResult();
        // The result is a single row holding the share URL and its expiry text, so the total count
        // is fixed at 1.
        result.setRow(row);
        result.setTotalCount(1);
        response.setData(result);
        return RestApiServiceData.ofTrue(response, System.currentTimeMillis() - start);
    }
}
