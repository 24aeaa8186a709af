/*
 * Factories for batch results: success carries a new empty error list, and fail marks failure and
 * keeps the given error list.
 */
package kd.bos.nocode.restapi.service.batch.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.nocode.restapi.service.batch.pojo.BatchProcessResult;
import kd.bos.nocode.restapi.service.batch.pojo.ErrorInfo;

public class BatchProcessResultHelper {

    public static BatchProcessResult success() {
        return new BatchProcessResult(true, new ArrayList<>());
    }

    public static BatchProcessResult fail(List<ErrorInfo> errorInfoList) {
        return new BatchProcessResult(false, errorInfoList);
    }

}
