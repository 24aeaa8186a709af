package kd.bos.nocode.restapi.api.params;

import java.util.Map;

/**
 * 打印入参，打印内容在请求体中。
 */
public class RestApiPrintParam extends RestApiParam<Map<String, Object>> {
}
