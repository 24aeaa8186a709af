/*
 * Supplies workflow task counts for a card: execute takes the current request user's id, gets that
 * user's task counters from the no-code workflow helper, and hands them to rebuildCountMap.
 */
package kd.bos.nocode.restapi.service.card.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.nocode.restapi.service.card.CardDataQuery;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;

public class WfStatQuery implements CardDataQuery {

    @Override
    public Map<String, Object> execute(Map<String, Object> configInfo) {
        long userId = RequestContext.get().getCurrUserId();
        Map<String, Integer> wfCountMap = NoCodeWorkflowServiceHelper.getNoCodeFlowTaskCounts(userId + "");
        return rebuildCountMap(wfCountMap);
    }

    private Map<String, Object> rebuildCountMap(Map<String, Integer> wfCountMap) {
        Map<String, Object> resultMap = new HashMap<>(4);

        resultMap.put("toHandle", wfCountMap.get("todoCount"));
        resultMap.put("handled", wfCountMap.get("doneCount"));
        resultMap.put("toApply", wfCountMap.get("myTodoCount"));
        resultMap.put("applyed", wfCountMap.get("myDoneCount"));

        return resultMap;
    }

}
