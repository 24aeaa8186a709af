package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiPrintParam;
import kd.bos.nocode.restapi.api.result.RestApiPrintResult;

/**
 * 打印服务。
 */
@SuppressWarnings("rawtypes")
public interface PrintRestApiService extends RestApiService<RestApiPrintParam, RestApiPrintResult> {
}
