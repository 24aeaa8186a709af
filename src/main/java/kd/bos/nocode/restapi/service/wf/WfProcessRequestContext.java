/*
 * Holds per-request lookup caches in a ThreadLocal, so code running deep inside one request can
 * share them through get() without passing them along. Four plain HashMaps cache process
 * definition info, parsed definition metadata, process initiators and business process statuses.
 * Each lookup checks its map first, and only on a miss calls NoCodeWorkflowServiceHelper and
 * stores what comes back. create() binds a new instance to the current thread, and get() returns
 * null until that happens. remove() must run when the request ends so that cached data is not seen
 * by a later task on the same thread.
 */
package kd.bos.nocode.restapi.service.wf;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.constant.WfProcessStatusEnum;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessInitiator;

import org.apache.commons.collections4.MapUtils;

/**
 * 流程请求上下文
 */
public final class WfProcessRequestContext {

    private static final Log log = LogFactory.getLog(WfProcessRequestContext.class);

    /**
     * 流程定义信息缓存
     */
    private final Map<Long, ProcessDefinitionInfo> procDefId2InfoCache = new HashMap<>(16);

    /**
     * 流程定义元数据缓存
     */
    private final Map<Long, NoCodeWfMetaData> procDefId2MetaDataCache = new HashMap<>(16);

    /**
     * 流程发起人缓存
     */
    private final Map<Long, ProcessInitiator> procInstId2ProcessInitiatorCache = new HashMap<>(16);

    /**
     * Maps a process instance id to its status. A miss fills it for every instance of the given
     * business key at once.
     */
    private final Map<Long, WfProcessStatusEnum> procInstId2BizProcessStatus = new HashMap<>(16);

    private static final ThreadLocal<WfProcessRequestContext> CURRENT = new ThreadLocal<>();

    /**
     * The private constructor forces callers through create.
     */
    private WfProcessRequestContext() { }

    public static WfProcessRequestContext create() {
        return create(true);
    }

    /**
     * With setCurrent false the instance is returned but not bound, so get() on this thread will
     * not see it.
     */
    public static WfProcessRequestContext create(boolean setCurrent) {
        WfProcessRequestContext rc = new WfProcessRequestContext();
        if (setCurrent) {
            set(rc);
        }
        return rc;
    }

    public static WfProcessRequestContext get() {
        return CURRENT.get();
    }

    public static void set(WfProcessRequestContext rc) {
        CURRENT.set(rc);
    }

    public static void remove() {
        CURRENT.remove();
    }


    /**
     * 根据流程定义ID获取流程定义信息
     */
    public ProcessDefinitionInfo getProcessDefinitionInfoByProcDefId(long procDefId) {
        // A hit returns the cached info. On a miss the workflow service is asked and a non-null
        // answer is cached. A null answer throws RestApiException, so this method never returns
        // null. Missing ids are not cached and are asked for again on each call.
        ProcessDefinitionInfo processDefinitionInfo = procDefId2InfoCache.get(procDefId);
        if (Objects.nonNull(processDefinitionInfo)) {
            return processDefinitionInfo;
        }
        processDefinitionInfo = NoCodeWorkflowServiceHelper.getProcessDefinitionInfoById(procDefId);
        if (Objects.nonNull(processDefinitionInfo)) {
            log.debug("procDefId={}，processDefinitionInfo={}", procDefId, SerializationUtils.toJsonString(processDefinitionInfo));
            procDefId2InfoCache.put(procDefId, processDefinitionInfo);
            return processDefinitionInfo;
        }
        log.debug("procDefId={}，processDefinitionInfo={}", procDefId, null);
        throw new RestApiException("流程定义为空，procDefId=%s。", procDefId);
    }

    /**
     * The definition's data JSON is parsed into a Map, deserialized into no-code workflow
     * metadata, and cached per definition id. The definition lookup throws rather than returning
     * null when the definition is missing.
     */
    public NoCodeWfMetaData getNoCodeWfMetaDataByProcDefId(long procDefId) {
        NoCodeWfMetaData noCodeWfMetaData = procDefId2MetaDataCache.get(procDefId);
        if (Objects.nonNull(noCodeWfMetaData)) {
            return noCodeWfMetaData;
        }
        ProcessDefinitionInfo processDefinitionInfo = getProcessDefinitionInfoByProcDefId(procDefId);
        if (Objects.isNull(processDefinitionInfo)) {
            return null;
        }
        Map<String, Object> loadModel = (Map<String, Object>) SerializationUtils.fromJsonString(processDefinitionInfo.getData(), Map.class);
        noCodeWfMetaData = NoCodeWfMetaHelper.deserializeFromMap(loadModel, null);
        procDefId2MetaDataCache.put(procDefId, noCodeWfMetaData);
        return noCodeWfMetaData;
    }

    /**
     * 根据流程实例ID获取流程发起人
     * @param procInstId 流程实例ID
     * @return 流程发起人
     */
    public ProcessInitiator getProcessInitiatorByProcInstId(long procInstId) {
        // Asks for the initiator of the single instance, caches every entry returned, then reads
        // back the requested id. An empty answer returns null and caches nothing, so that instance
        // is asked for again on the next call.
        ProcessInitiator processInitiator = procInstId2ProcessInitiatorCache.get(procInstId);
        if (Objects.nonNull(processInitiator)) {
            return processInitiator;
        }
        Map<Long, ProcessInitiator> processesInitiator = NoCodeWorkflowServiceHelper.getProcessesInitiator(Lists.newArrayList(procInstId));
        if (MapUtils.isEmpty(processesInitiator)) {
            return null;
        }
        processesInitiator.forEach(procInstId2ProcessInitiatorCache::put);
        return procInstId2ProcessInitiatorCache.get(procInstId);
    }

    /**
     * 根据流程实例ID获取流程状态
     *
     * @param procInstId 流程实例ID
     * @return 流程状态
     */
    public WfProcessStatusEnum getWfProcessStatusEnumByProcInstId(String businessKey, long procInstId) {
        // On a miss, every status under the business key is loaded and cached by instance id. For
        // example, a key with instances 1 and 2 costs one service call for both lookups. An
        // instance the service did not list gets NORMAL, which is not cached.
        WfProcessStatusEnum bizProcessStatus = procInstId2BizProcessStatus.get(procInstId);
        if (Objects.nonNull(bizProcessStatus)) {
            return bizProcessStatus;
        }
        Map<String, List<BizProcessStatus>> noCodeFlowBizProcessStatus =
                NoCodeWorkflowServiceHelper.getNoCodeFlowBizProcessStatus(new String[]{businessKey});
        List<BizProcessStatus> bizProcessStatuses = noCodeFlowBizProcessStatus.get(businessKey);
        bizProcessStatuses.forEach(e -> {
            Long processInstanceId = e.getProcessInstanceId();
            procInstId2BizProcessStatus.put(processInstanceId, WfProcessStatusEnum.getById(e.getProcessStatus()));
        });
        return Optional.ofNullable(procInstId2BizProcessStatus.get(procInstId)).orElse(WfProcessStatusEnum.NORMAL);
    }

}
