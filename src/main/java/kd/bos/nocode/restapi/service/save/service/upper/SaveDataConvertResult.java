/*
 * Collects the outcome of converting save data. It holds a success flag that starts true, errors
 * keyed by row index, a start time fixed at creation and an end time set later.
 */
package kd.bos.nocode.restapi.service.save.service.upper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.nocode.restapi.api.result.RestApiSaveRowErrorData;

/**
 * 保存数据转换结果：转换是否成功、按数据行序号记录的错误、起止时间
 */
public class SaveDataConvertResult {

    private boolean success = true;
    private final Map<Integer, RestApiSaveRowErrorData> errorInfos = new HashMap<>();
    private final long startTime;
    private long endTime;

    /**
     * The constructor is private, so instances come only from of(startTime).
     */
    private SaveDataConvertResult(long startTime) {
        this.startTime = startTime;
    }

    public static SaveDataConvertResult of(long startTime) {
        return new SaveDataConvertResult(startTime);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Returns the live map, and a second error for the same row index replaces the first. Adding
     * errors does not clear success; that flag must be set separately.
     */
    public Map<Integer, RestApiSaveRowErrorData> getErrorInfos() {
        return errorInfos;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
