// Stand-in for the platform's kd.bos.servicehelper.workflow.MessageCenterServiceHelper: the message centre keeps the messages
// the workflow sends as rows of wf_message (user, content, time, read state, the bill); only the in-app channel is enabled.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.MessageRequestInfo;

public class MessageCenterServiceHelper {

    private static final String MESSAGE = "wf_message";

    private MessageCenterServiceHelper() {
    }

    /** The enabled channels: the in-app message centre. */
    public static Map<String, Object> getEnableChannel() {
        Map<String, Object> ret = new HashMap<>(1);
        ret.put(MessageChannels.MC.getNumber(), "消息中心");
        return ret;
    }

    /** Records an unread message to a user about a bill. */
    public static void sendMessage(long userId, String content, String entityNumber, String businessKey) {
        DynamicObject msg = BusinessDataServiceHelper.newDynamicObject(MESSAGE);
        msg.set("userid", userId);
        msg.set("content", content);
        msg.set("createdate", new java.util.Date());
        msg.set("readstate", "unread");
        msg.set("entitynumber", entityNumber);
        msg.set("businesskey", businessKey);
        SaveServiceHelper.save(new DynamicObject[]{msg});
    }

    /** A page of a user's messages, newest first. */
    public static List<Map<String, Object>> getNoCodeFlowMessageData(MessageRequestInfo request) {
        List<Map<String, Object>> ret = new ArrayList<>();
        int i = 0;
        for (DynamicObject row : QueryServiceHelper.query(MESSAGE, "id,content,createdate,readstate,entitynumber,businesskey",
                new QFilter("userid", "=", request.getUserId()).toArray(), "createdate desc", request.getStart() + request.getLimit())) {
            if (i++ < request.getStart()) {
                continue;
            }
            Map<String, Object> m = new HashMap<>(8);
            for (String k : new String[]{"id", "content", "createdate", "readstate", "entitynumber", "businesskey"}) {
                m.put(k, row.get(k));
            }
            ret.add(m);
        }
        return ret;
    }

    public static Long getNoCodeFlowMessageCount(String userId) {
        return (long) ORM.create().count(null, MESSAGE, new QFilter("userid", "=", Long.parseLong(userId)).toArray());
    }

    public static Long getNoCodeFlowUnReadMessageCount(String userId) {
        return (long) ORM.create().count(null, MESSAGE,
                new QFilter("userid", "=", Long.parseLong(userId)).and("readstate", "=", "unread").toArray());
    }

    /** Marks a message read (for the given users, whose message it is). */
    public static void setMsgReadState(long msgId, List<Long> userIds) {
        for (DynamicObject msg : BusinessDataServiceHelper.load(MESSAGE, null,
                new QFilter("id", "=", msgId).and("userid", "in", userIds).toArray())) {
            msg.set("readstate", "read");
            SaveServiceHelper.save(new DynamicObject[]{msg});
        }
    }
}
