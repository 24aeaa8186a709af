package kd.bos.nocode.restapi.api.params;

import java.util.Map;

/**
 * 树形查询入参。
 */
public class RestApiTreeQueryParam extends RestApiParam<Map<String, Object>> {
}
