/*
 * Serves icon catalogue requests for URLs containing "/svgs". The segment after it picks either
 * the regular or the line SVG set, and the response bundles that set with the selectable colours.
 * match only screens the path, execute reads the router segment from the request URL, and listSvg
 * builds a single-row result.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.nocode.enums.ColorEnum;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQuerySingleResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.restapi.service.util.SvgUtil;
import kd.bos.nocode.restapi.vo.Icon;

public class SvgServiceQueryImpl implements QueryRestApiService {
    private static final String REGEX = "/svgs/?";
    private static final Pattern PATTERN = Pattern.compile(REGEX);

    @Override
    public boolean match(String path) {
        // Uses find rather than matches, so "/svgs" anywhere in the path is accepted, with or
        // without a trailing slash.
        return PATTERN.matcher(path).find();
    }

    @Override
    public RestApiServiceData execute(RestApiQueryParam param) {
        String router = getIconRouter(param);
        // An empty segment selects the regular icons and "line" selects the line icons; any other
        // segment, such as "/svgs/bold", is rejected.
        switch (router) {
            case "":
                return listSvg(false);
            case "line":
                return listSvg(true);
            default:
                throw new RestApiException("unknown request");
        }
    }

    // returns the first path segment after "/svgs/", or "" when there is none
    private String getIconRouter(RestApiQueryParam param) {
        String url = param.getRequest().getUrl();
        // String.split drops trailing empty strings, so "/api/svgs/" yields one element and falls
        // to the empty router, while "/api/svgs/line/x" yields ["/api", "line/x"].
        String[] split = url.split("/svgs/?");
        if (split.length < 2) {
            return "";
        }
        String ret = split[1];
        if (ret.contains("/")) {
            return ret.substring(0, ret.indexOf('/'));
        }
        return ret;
    }


    private RestApiServiceData<RestApiQuerySingleResult> listSvg(boolean isLine) {
        RestApiQuerySingleResult result = new RestApiQuerySingleResult();
        long start = System.currentTimeMillis();
        HashMap<String, Object> row = new HashMap<>();
        ArrayList<Icon> svgs = new ArrayList<>();
        ImmutableMap<String, String> map;
        if (!isLine) {
            map = SvgUtil.getSvgMap();
        } else {
            map = SvgUtil.getLineSvgMap();
        }
        // Each map entry becomes one Icon, key first and SVG value second, in the map's iteration
        // order.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            svgs.add(new Icon(entry.getKey(), entry.getValue()));
        }
        row.put("svgs", svgs);
        // Every colour except DEF is sent as a key/value pair.
        List<Map<String, String>> colors = Arrays.stream(ColorEnum.values())
                .filter(c -> c != ColorEnum.DEF)
                .map(c -> Maps.of("key", c.getKey(), "value", c.getValue()))
                .collect(Collectors.toList());

        row.put("colors", colors);

        result.setRow(row);
        // The whole payload is one row, so the count is fixed at 1.
        result.setTotalCount(1);
        long end = System.currentTimeMillis();

        RestApiResponse<RestApiQuerySingleResult> response = new RestApiResponse<>();
        response.setData(result);

        return RestApiServiceData.ofTrue(response, start, end);
    }
}
