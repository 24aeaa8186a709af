/*
 * Contract for applying one batch action to a list of record ids and returning one combined
 * result.
 */
package kd.bos.nocode.restapi.service.batch;

import java.util.List;

import kd.bos.nocode.restapi.service.batch.pojo.BatchProcessResult;

public interface ListDataBatchProcessor {

    BatchProcessResult process(String appId, String entityNumber, List<Object> idList);
}
