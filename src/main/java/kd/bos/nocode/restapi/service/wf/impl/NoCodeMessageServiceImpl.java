/*
 * Merges two per-user sources into one paged inbox: node messages from the message center and
 * to-handle workflow tasks, each fetched concurrently on a shared pool and mapped to MessageInfo.
 * getAllMessage starts both fetches, combines them newest first, and then cuts out the requested
 * page. The count methods add the totals of the same two sources. Marking messages read goes
 * through the message center for the current request user only.
 */
package kd.bos.nocode.restapi.service.wf.impl;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.constant.MessageType;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.restapi.service.wf.NoCodeMessageService;
import kd.bos.nocode.restapi.service.wf.pojo.MessageInfo;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.api.MessageRequestInfo;

import org.apache.curator.shaded.com.google.common.collect.Lists;

public class NoCodeMessageServiceImpl implements NoCodeMessageService {

    private static final Log logger = LogFactory.getLog(NoCodeMessageServiceImpl.class);

    /**
     * Template with two %s slots: the process definition name comes first and the task type
     * description second.
     */
    private static final String MSG_FMT = ResManager.loadKDString("您有一条【%s】的%s待处理", "NoCodeMessageServiceImpl_0", "BOS_NOCODE", new Object[0]);

    /**
     * Both fetch lambdas run on this one static pool, so every instance and every call share it.
     */
    private static final ExecutorService executorService =
            ThreadPools.newCachedExecutorService("NoCodeMessageServiceImpl-Thread", 2, 4);

    @Override
    public List<MessageInfo> getAllMessage(long userId, int pageNo, int pageSize) {
        logger.debug(ResManager.loadKDString("分页查询消息, userId=%s, pageNo=%s, pageSize=%s",
                "NoCodeMessageServiceImpl_1", "BOS_NOCODE", userId, pageNo, pageSize));
        // join blocks until both fetches finish, and rethrows a failure in either as a
        // CompletionException.
        CompletableFuture<List<MessageInfo>> allMessageInfosFuture = getAllMessageInfosAsync(userId, pageNo, pageSize);
        List<MessageInfo> allMessage = allMessageInfosFuture.join();

        // 得到分页后的数据
        List<List<MessageInfo>> lists = Lists.partition(allMessage, pageSize);
        // If pageNo is below 1 or beyond the last chunk, the result stays as this empty list.
        List<MessageInfo> tasks = new ArrayList<>(pageSize);
        int index = pageNo - 1;
        if (index >= 0 && index < lists.size()) {
            tasks = lists.get(index);
        }
        return tasks;
    }

    /**
     * Both futures are created before combining, so the two queries run in parallel rather than
     * one after the other.
     */
    private CompletableFuture<List<MessageInfo>> getAllMessageInfosAsync(long userId, int pageNo, int pageSize) {
        CompletableFuture<List<MessageInfo>> messageNodeInfoFuture = getMessageNodeInfoAsync(userId, pageNo, pageSize);
        CompletableFuture<List<MessageInfo>> toHandleTaskMessageFuture = getToHandleTaskMessageAsync(userId, pageNo, pageSize);
        return messageNodeInfoFuture.thenCombine(toHandleTaskMessageFuture, (messageNodeInfos, toHandleTaskMessageInfos) -> {
            List<MessageInfo> allMessage = new ArrayList<>(messageNodeInfos.size() + toHandleTaskMessageInfos.size());
            allMessage.addAll(messageNodeInfos);
            allMessage.addAll(toHandleTaskMessageInfos);
            // 根据创建时间由大到小排序
            allMessage.sort(Comparator.comparing(MessageInfo::getCreateDate).reversed());
            return allMessage;
        });
    }

    private CompletableFuture<List<MessageInfo>> getToHandleTaskMessageAsync(final long userId, final int pageNo, final int pageSize) {
        return CompletableFuture.supplyAsync(() -> {
            final Instant start = Instant.now();
            // Each source is asked for all rows up to the end of the requested page, starting at
            // 0. This lets the merged and sorted list be paged afterwards.
            int limit = pageNo * pageSize;
            DynamicObjectCollection tasks = NoCodeWorkflowServiceHelper.getNoCodeFlowToHandleTasksByUserId(0, limit, String.valueOf(userId));
            logger.debug("getToHandleTaskMessageAsync cost: {} ms", Duration.between(start, Instant.now()).toMillis());
            return tasks.stream().map(this::wrapTask2Message).collect(Collectors.toList());
        }, executorService);
    }

    private CompletableFuture<List<MessageInfo>> getMessageNodeInfoAsync(final long userId, final int pageNo, final int pageSize) {
        return CompletableFuture.supplyAsync(() -> {
            final Instant start = Instant.now();
            MessageRequestInfo messageRequestInfo = new MessageRequestInfo();
            messageRequestInfo.setUserId(userId);
            messageRequestInfo.setStart(0);
            int limit = pageNo * pageSize;
            messageRequestInfo.setLimit(limit);
            List<Map<String, Object>> nodeMessageList = MessageCenterServiceHelper.getNoCodeFlowMessageData(messageRequestInfo);
            logger.debug("getMessageNodeInfo cost: {} ms", Duration.between(start, Instant.now()).toMillis());
            return nodeMessageList.stream()
                    .map(this::nodeMessage2MessageInfo)
                    .collect(Collectors.toList());
        }, executorService);
    }

    /**
     * Maps one message-center row by its key names. A value of an unexpected type would throw
     * ClassCastException, and a missing id becomes the string "null".
     */
    private MessageInfo nodeMessage2MessageInfo(final Map<String, Object> nodeMessage) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setId(String.valueOf(nodeMessage.get("id")));
        messageInfo.setContent((String) nodeMessage.get("content"));
        messageInfo.setCreateDate((Date) nodeMessage.get("createdate"));
        messageInfo.setType(MessageType.WF_MESSAGE_NODE);
        messageInfo.setSource("流程中心");
        messageInfo.setReadState((String) nodeMessage.get("readstate"));
        messageInfo.setEntityNumber((String) nodeMessage.get("entitynumber"));
        messageInfo.setBusinessKey((String) nodeMessage.get("businesskey"));
        return messageInfo;
    }

    /**
     * Builds the display text from the process name and task category, then appends the task
     * subject when one is present. It copies the task's form and process identifiers, then
     * resolves the app id from the form number.
     */
    private MessageInfo wrapTask2Message(final DynamicObject task) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setId(String.valueOf(task.getLong("id")));
        String subject = task.getString("subject");
        task.getString("handleState");
        String procDefName = task.getString("procDefName");
        String taskTypeDesc = WfProcessUtils.getToHandleTaskTypeDesc(task.getString("category"));
        // For example, procDefName "Leave" fills the first slot, and the description returned for
        // the category fills the second.
        String content = String.format(MSG_FMT, procDefName, taskTypeDesc);
        if (StringUtils.isNotEmpty(subject)) {
            content = content + "，任务主题：【" + subject + "】";
        }
        messageInfo.setContent(content);
        messageInfo.setCreateDate(task.getDate("createDate"));
        messageInfo.setType(MessageType.WF_TO_HANDLED_TASK);
        messageInfo.setSource("流程中心");
        // TODO 目前待处理是作为未读消息返回的 所以这里写 unread
        messageInfo.setReadState("unread");

        // 表单数据信息
        messageInfo.setEntityNumber(task.getString("entitynumber"));
        messageInfo.setBusinessKey(task.getString("businessKey"));
        // 根据流程任务获取业务数据相关信息
        messageInfo.setProcInstId(task.getString("procInstId"));
        messageInfo.setProcDefId(task.getString("procDefId"));
        messageInfo.setProcDefId(task.getString("procDefId"));
        messageInfo.setNodeBusinessKey(task.getString("nodeBusinessKey"));
        messageInfo.setNodeEntityNumber(task.getString("nodeEntityNumber"));
        messageInfo.setActivityId(task.getString("activityId"));
        // This reads the entity number set above, so it must stay after setEntityNumber.
        messageInfo.setAppId(MetadataDao.getAppIdByFormId(messageInfo.getEntityNumber()));
        return messageInfo;
    }

    @Override
    public long countAllMessage(long userId) {
        // Both totals are unboxed Longs, and the to-handle task count uses the same "toHandle"
        // type as the page query.
        Long messageCount = MessageCenterServiceHelper.getNoCodeFlowMessageCount(String.valueOf(userId));
        Long toHandleTaskCount = NoCodeWorkflowServiceHelper.getNoCodeFlowTaskCountByType(String.valueOf(userId), "toHandle");
        return messageCount + toHandleTaskCount;
    }

    @Override
    public long countUnreadMessage(long userId) {
        // TODO 目前待处理都作为未读消息被返回
        Long unReadMessageCount = MessageCenterServiceHelper.getNoCodeFlowUnReadMessageCount(String.valueOf(userId));
        Long toHandleTaskCount = NoCodeWorkflowServiceHelper.getNoCodeFlowTaskCountByType(String.valueOf(userId), "toHandle");
        return unReadMessageCount + toHandleTaskCount;
    }

    @Override
    public void setMessageReaded(List<String> msgIds) {
        // Every id must parse as a long, and a non-numeric id throws NumberFormatException partway
        // through the loop. Ids handled before it stay marked as read.
        for (String msgIdStr : msgIds) {
            long msgId = Long.parseLong(msgIdStr);
            // Only the current request user's read state is changed for each message.
            List<Long> userIdList = Lists.newArrayList(RequestContext.get().getCurrUserId());
            MessageCenterServiceHelper.setMsgReadState(msgId, userIdList);
        }
    }
}
