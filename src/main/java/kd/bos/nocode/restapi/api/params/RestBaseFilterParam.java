package kd.bos.nocode.restapi.api.params;

import java.util.Map;

/**
 * 按过滤条件对数据执行操作的入参。
 */
public class RestBaseFilterParam extends RestApiParam<Map<String, Object>> {
}
