package kd.bos.nocode.restapi.api.result;

/**
 * 删除结果。
 */
public class RestApiDeleteResult extends RestBaseFilterResult {
}
