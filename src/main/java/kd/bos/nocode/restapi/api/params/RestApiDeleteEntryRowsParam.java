package kd.bos.nocode.restapi.api.params;

/**
 * 删除分录行入参：每个数据行带单据 id 和要删除的分录行。
 */
public class RestApiDeleteEntryRowsParam extends RestApiSaveParam {
}
