/*
 * Template for batch processors. process copies the ids and calls init, then validate. It drops
 * every id that failed validation and runs doProcess on the rest. Errors from both stages are
 * merged into one result. Because init runs first, state it sets is available to the later hooks.
 */
package kd.bos.nocode.restapi.service.batch.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.nocode.restapi.service.batch.ListDataBatchProcessor;
import kd.bos.nocode.restapi.service.batch.helper.BatchProcessResultHelper;
import kd.bos.nocode.restapi.service.batch.pojo.BatchProcessResult;
import kd.bos.nocode.restapi.service.batch.pojo.ErrorInfo;
import kd.bos.util.CollectionUtils;

import org.apache.commons.compress.utils.Lists;

public abstract class AbstractListDataBatchProcessor implements ListDataBatchProcessor {

    @Override
    public BatchProcessResult process(String appId, String entityNumber, List<Object> idList) {
        // Works on a copy, so removing failed ids never changes the caller's list.
        List<Object> toHandleIdList = Lists.newArrayList(idList.iterator());
        init(appId, entityNumber, toHandleIdList);
        List<ErrorInfo> errorInfos = new ArrayList<>(64);
        // 校验
        List<ErrorInfo> validateErrors = validate(appId, entityNumber, toHandleIdList);
        if (CollectionUtils.isNotEmpty(validateErrors)) {
            List<Object> errorIds = validateErrors.stream()
                    .map(ErrorInfo::getId)
                    .collect(Collectors.toList());
            // 校验异常删除
            toHandleIdList.removeIf(errorIds::contains);
            // 处理中所有的错误信息
            errorInfos.addAll(validateErrors);
        }
        // 真正处理
        if (CollectionUtils.isNotEmpty(toHandleIdList)) {
            List<ErrorInfo> processErrors = doProcess(appId, entityNumber, toHandleIdList);
            if (CollectionUtils.isNotEmpty(processErrors)) {
                errorInfos.addAll(processErrors);
            }
        }
        // Any error from either stage makes the whole result a failure, even if other ids
        // succeeded.
        if (CollectionUtils.isNotEmpty(errorInfos)) {
            return BatchProcessResultHelper.fail(errorInfos);
        }
        return BatchProcessResultHelper.success();
    }

    /**
     * 初始化
     */
    protected abstract void init(String appId, String entityNumber, List<Object> idList);

    /**
     * 校验
     */
    protected abstract List<ErrorInfo> validate(String appId, String entityNumber, List<Object> idList);

    /**
     * 执行
     */
    protected abstract List<ErrorInfo> doProcess(String appId, String entityNumber, List<Object> idList);
}
