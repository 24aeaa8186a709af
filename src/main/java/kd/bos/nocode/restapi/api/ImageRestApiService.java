package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiImageParam;
import kd.bos.nocode.restapi.api.result.RestApiImageResult;

/**
 * 图片服务。
 */
public interface ImageRestApiService extends RestApiService<RestApiImageParam, RestApiImageResult> {
}
