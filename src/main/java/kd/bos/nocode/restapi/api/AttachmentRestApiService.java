package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiAttachmentParam;
import kd.bos.nocode.restapi.api.result.RestApiAttachmentResult;

/**
 * 附件服务。
 */
public interface AttachmentRestApiService extends RestApiService<RestApiAttachmentParam, RestApiAttachmentResult> {
}
