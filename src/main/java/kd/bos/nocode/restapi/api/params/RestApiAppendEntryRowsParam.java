package kd.bos.nocode.restapi.api.params;

/**
 * 追加分录行入参：每个数据行带单据 id 和要追加的分录行。
 */
public class RestApiAppendEntryRowsParam extends RestApiSaveParam {
}
