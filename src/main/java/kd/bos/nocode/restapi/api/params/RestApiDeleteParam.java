package kd.bos.nocode.restapi.api.params;

import java.util.Map;

/**
 * 删除入参：按过滤条件删除。
 */
public class RestApiDeleteParam extends RestApiParam<Map<String, Object>> {
}
