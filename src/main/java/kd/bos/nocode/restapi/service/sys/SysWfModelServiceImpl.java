/*
 * Routes no-code workflow-model REST requests to a save, query or delete handler, picked by the
 * runtime type of the request parameter. Saving checks manage permission on the app, splits rows
 * into inserts (blank id) and updates (non-blank id), builds or loads a ProcessModel per row,
 * applies a cleaned and truncated name and description, and persists it, collecting per-row ids
 * and errors. Querying loads one process by the id in the query string, turns it into a map and
 * adds localized name, description and an app summary. Deleting checks the process belongs to the
 * app, discards it and removes its workflow data. Each handler reports its elapsed milliseconds.
 */
package kd.bos.nocode.restapi.service.sys;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.DeleteRestApiService;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiDeleteResult;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveRowErrorData;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.service.wf.WfProcessDataService;
import kd.bos.nocode.utils.NcErrorUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessModel;

public class SysWfModelServiceImpl {

    /**
     * A new handler instance is made per call, so no state carries over between requests. The
     * result is cast unchecked to the caller's R, and any parameter type other than save, query or
     * delete throws RestApiException.
     */
    public <T,R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if (param instanceof RestApiSaveParam) {
            WfModelServiceSaveImpl appServiceSave = new WfModelServiceSaveImpl();
            return (RestApiServiceData<R>)appServiceSave.execute((RestApiSaveParam) param);
        }  else if (param instanceof RestApiQueryParam) {
            WfModelServiceQueryImpl appServiceQuery = new WfModelServiceQueryImpl();
            return (RestApiServiceData<R>)appServiceQuery.execute((RestApiQueryParam)param);
        } else if (param instanceof RestApiDeleteParam) {
            WfModelDeleteServiceImpl appServiceDelete = new WfModelDeleteServiceImpl();
            return (RestApiServiceData<R>)appServiceDelete.execute((RestApiDeleteParam)param);

        } else {
            throw new RestApiException("请求不支持");
        }
    }

    /**
     * One logger shared by all three nested handlers.
     */
    private static final Log log = LogFactory.getLog(SysWfModelServiceImpl.class);

    /**
     * Keys read from each save row; the query handler also writes the name and description keys
     * into its output map.
     */
    private static final String PROP_ID = "id";
    private static final String PROP_NAME = "name";
    private static final String PROP_DESCRIPTION = "description";

    public static class WfModelServiceSaveImpl implements SaveRestApiService {
        /**
         * Used for every new model and whenever a row's name is blank, including on update.
         */
        protected static final String DEFAULT_NAME = "【未命名流程】";
        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            // 分拣
            List<Map<String, Object>> insertList = new ArrayList<>();
            List<Map<String, Object>> updateList = new ArrayList<>();
            String appId = BizAppServiceHelp.getAppIdByAppNumber(param.getAppNumber());
            // Permission is checked before any row is classified or saved, so a caller without
            // manage rights causes no writes.
            NoCodePermHelper.verifyManage(appId);
            classifyByKey(param, insertList, updateList);
            // Inserts run before updates, and the result keeps that order.
            List<RestApiSaveItemData> insertIds = batchInsert(insertList,param);
            List<RestApiSaveItemData> updateIds = batchUpdate(updateList,param);

            RestApiSaveResult apiSaveResult = RestApiSaveResult.of(insertIds, updateIds);
            long modelTimeCost = System.currentTimeMillis() - startTime;
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(apiSaveResult);
            // One failed row turns the whole response into DATA_INVALID, though every item is
            // still returned in the data. An empty data list gives an empty stream, for which
            // allMatch is true, so it reports success.
            boolean allMatch = apiSaveResult.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);

            if (allMatch) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            }
            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), "操作失败", response,
                modelTimeCost);

        }

        /**
         * Rows whose id is null, empty or whitespace go to inserts. The id is cast to String, so a
         * non-String id throws ClassCastException out of execute, outside the per-row catch. The
         * row maps themselves are placed in the lists, not copies.
         */
        protected void classifyByKey(RestApiSaveParam param, List<Map<String, Object>> insertList,
                                     List<Map<String, Object>> updateList){
            for(Map<String, Object> dataMap:param.getDataList()){
                String id = (String) dataMap.get(PROP_ID);
                if(StringUtils.isBlank(id)){
                    insertList.add(dataMap);
                }else{
                    dataMap.put(PROP_ID, id);
                    updateList.add(dataMap);
                }
            }
        }

        private List<RestApiSaveItemData> batchInsert(List<Map<String, Object>> insertList,RestApiSaveParam param) {
            if (CollectionUtils.isEmpty(insertList)) {
                return Collections.emptyList();
            }
            return executeSave(insertList, true,param);

        }

        private List<RestApiSaveItemData> batchUpdate(List<Map<String, Object>> updateList,RestApiSaveParam param) {
            if (CollectionUtils.isEmpty(updateList)) {
                return Collections.emptyList();
            }
            return executeSave(updateList, false,param);
        }

        /**
         * Builds one result item per input row, in input order. Any exception inside a row is
         * caught and recorded on that row's item, so a bad row does not stop the rows after it.
         */
        protected List<RestApiSaveItemData> executeSave(List<Map<String, Object>> sourceDatas, boolean isInsert, RestApiSaveParam param){
            List<RestApiSaveItemData> results = new ArrayList<>(sourceDatas.size());

            String appNumber = param.getAppNumber();
            int len = sourceDatas.size();

            for(int i = 0; i < len; i++) {
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                Map<String, Object> dataMap = sourceDatas.get(i);
                try {
                    ProcessModel model = null;
                    if (isInsert) {
                        model = new ProcessModel();
                        model.setName(new LocaleString(DEFAULT_NAME));
                        // New models belong to the current user's main organization.
                        model.setOrgId(getCurrentUserAdminOrg());

                        // The app id field is set to the app number exactly as the request gives
                        // it.
                        model.setAppId(appNumber);
                        // 云
                        model.setCloudId("2HGKCE94QELW");
                        model.setOperation("save");

                        model.setType("NoCodeFlow");
                        // A blank NoCodeFlow resource is created as JSON; its "key" field becomes
                        // the process number and the whole JSON becomes the model data.
                        String resource = NoCodeWorkflowServiceHelper.createBlankProcessResource("NoCodeFlow", null);
                        String procNumber =  JSON.parseObject(resource).getString("key");
                        model.setNumber(procNumber);
                        model.setData(resource);
                    } else {
                        String sModelId = (String) dataMap.get(PROP_ID);
                        // A non-numeric id throws NumberFormatException here, which the outer
                        // catch turns into a failed row.
                        long modelId = Long.parseLong(sModelId);
                        model = NoCodeWorkflowServiceHelper.getProcess(modelId);
                        // Compares the app id resolved from the request's app number with the
                        // stored model's app id; a mismatch fails only this row.
                        if (!Objects.equals(BizAppServiceHelp.getAppIdByAppNumber(appNumber), model.getAppId())) {
                            throw new RestApiException("流程不属于当前应用");
                        }
                    }

                    String name = (String) dataMap.get(PROP_NAME);
                    if (StringUtils.isNotBlank(name)) {
                        name = StringUtil.cleanXSSParam(name);
                        // Truncation happens after XSS cleaning, so length counts the cleaned
                        // text. A 60-character name becomes its first 47 characters plus "...", 50
                        // in all; a name of exactly 50 is kept whole.
                        name = name.length() > 50 ? name.substring(0, 47) + "..." : name;
                        model.setName(new LocaleString(name));
                    } else {
                        // On update this replaces the stored name with the default rather than
                        // keeping it.
                        model.setName(new LocaleString(DEFAULT_NAME));
                    }

                    String description = (String) dataMap.get(PROP_DESCRIPTION);
                    // A blank description leaves the model's description untouched: the stored one
                    // on update, unset on insert.
                    if (StringUtils.isNotBlank(description)) {
                        description = StringUtil.cleanXSSParam(description);
                        // Same rule with a 500 limit: a 600-character description becomes 497
                        // characters plus "...".
                        description = description.length() > 500 ? description.substring(0, 497) + "..." : description;
                        model.setDescription(new LocaleString(description));
                    }


                    String sError= null;
                    Long modelId = 0L;
                    // Save failures are caught here, apart from the outer catch, so the row still
                    // reports its number with the error. The message falls back to the stack trace
                    // when blank.
                    try {
                        modelId = NoCodeWorkflowServiceHelper.saveProcess(model);
                    } catch (Exception e) {
                        log.warn(e);
                        sError = e.getMessage();
                        if (StringUtils.isBlank(sError)) {
                            sError = NcErrorUtil.getStackTrace(e);
                        }
                    }

                    if (StringUtils.isNotBlank(sError)) {
                        RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                        HashSet<String> msg = new HashSet<>(1);
                        msg.add(sError);
                        restApiSaveRowErrorData.setRowMsg(msg);
                        apiSaveData.getErrors().add(restApiSaveRowErrorData);
                    }
                    // When saving failed, modelId stays 0, so the row reports id "0".
                    apiSaveData.setId(modelId.toString());
                    apiSaveData.setNumber(model.getNumber());

                    // Bill status is set true only when no error was recorded; otherwise it is not
                    // set here.
                    if (apiSaveData.getErrors().isEmpty()) {
                        apiSaveData.setBillStatus(true);
                    }
                } catch (Exception e) {
                    // Errors outside the save call are logged only at debug level, and the row is
                    // marked failed explicitly.
                    log.debug(e.getMessage(), e);
                    apiSaveData.addError(e);
                    apiSaveData.setBillStatus(false);
                }
                results.add(apiSaveData);
            }
            return results;
        }

        private long getCurrentUserAdminOrg() {
            return UserServiceHelper.getUserMainOrgId(RequestContext.get().getCurrUserId());
        }

    }

    /**
     * Query handler for one process model, selected by id.
     */
    public static class WfModelServiceQueryImpl implements QueryRestApiService {
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            long startTime = System.currentTimeMillis();
            // Only the "id" query parameter is read; other filters are ignored. A non-numeric id
            // throws NumberFormatException out of execute.
            String id = param.getRequest().getHttpQueryString().get("id");
            if (StringUtils.isBlank(id)) {
                throw new RestApiException("参数异常，目前只支持通过id查询流程元数据信息");
            }
            ProcessModel process = NoCodeWorkflowServiceHelper.getProcess(Long.parseLong(id));

            String processJsonStr = SerializationUtils.toJsonString(process);
            // Serializing to JSON and reading it back as a Map gives a plain map that the extra
            // keys can be added to.
            Map<String, Object> processMap =  (Map<String, Object>)SerializationUtils.fromJsonString(processJsonStr,
                Map.class);
            // Replaces the serialized name with its localized value as a plain string.
            processMap.put(PROP_NAME, process.getName().getLocaleValue());

            AppInfo appInfo = AppMetadataCache.getAppInfo(process.getAppId());
            // Permission is checked against the process's own app, looked up from the loaded
            // process rather than from a request app number.
            NoCodePermHelper.verifyManage(appInfo.getAppId());
            Map<String, Object> appMap = new HashMap<>(3);
            appMap.put("id", appInfo.getAppId());
            appMap.put(PROP_NAME, appInfo.getName().getLocaleValue());
            appMap.put("number", appInfo.getNumber());
            processMap.put("app", appMap);

            // The description is replaced with its localized value the same way as the name.
            processMap.put(PROP_DESCRIPTION, process.getDescription().getLocaleValue());
            List<Map<String, Object>> rows = new ArrayList<>(1);
            rows.add(processMap);
            RestApiQueryResult result = new RestApiQueryResult();
            result.setRows(rows);
            // A single row is returned with no paging: page number is fixed to -1 and the
            // requested page size is echoed.
            result.setPageNo(-1);
            result.setPageSize(param.getPage_size());

            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }
    }

    /**
     * Delete handler for one process model, with its id taken from the query string.
     */
    public static class WfModelDeleteServiceImpl implements DeleteRestApiService {
        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            // 删除模型
            long start = System.currentTimeMillis();
            String appId = BizAppServiceHelp.getAppIdByAppNumber(param.getAppNumber());
            // Permission is checked before the id is even read.
            NoCodePermHelper.verifyManage(appId);

            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();

            // 校验 httpQueryString参数是否有id
            Map<String, String> httpQueryString = param.getRequest().getHttpQueryString();
            // A missing id returns a failure result rather than throwing; a present but
            // non-numeric id throws RestApiException below.
            if (httpQueryString == null || !httpQueryString.containsKey("id")) {
                long end = System.currentTimeMillis();
                return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), "url中无id", response, end-start);
            }
            String id = httpQueryString.get(PROP_ID);

            long modelId;
            try {
                modelId = Long.parseLong(id);
            } catch (NumberFormatException e) {
                log.warn(e);
                throw new RestApiException("id参数有误");
            }
            ProcessModel process = NoCodeWorkflowServiceHelper.getProcess(modelId);
            // Only processes whose app id equals the request's resolved app id may be deleted.
            if (!Objects.equals(appId, process.getAppId())) {
                throw new RestApiException("流程不属于当前应用");
            }


            // 调用废弃接口
            List<Long> modelIds = new ArrayList<>(0);
            modelIds.add(modelId);
            RestApiDeleteResult result = new RestApiDeleteResult();
            List<RestBaseFilterItemData> resultsData = new ArrayList<>(1);
            RestBaseFilterItemData data = new RestBaseFilterItemData();
            data.setBillStatus(true);
            try {
                // The process is discarded before its workflow data is deleted; if discarding
                // throws, the data deletion is not attempted.
                NoCodeWorkflowServiceHelper.discardProcesses(modelIds, true, true);
                WfProcessDataService.create().deleteWfInfoByModelId(modelId);

                result.setSuccessCount(1L);
                data.setId(id);
                resultsData.add(data);
            } catch (Exception ex) {
                log.warn(ex);
                result.setFailCount(1L);
                data.setBillStatus(false);
                String sError = "废弃流程失败：" + ex.getMessage();
                data.getErrors().add(sError);
                // Failure is reported to the caller by throwing, with the exception's message as
                // detail.
                throw new RestApiException("废弃流程失败", ex.getMessage());
            }
            result.setTotalCount(1L);
            result.setResult(resultsData);
            response.setData(result);
            long end = System.currentTimeMillis();
            // Reaching this line means the single item stayed marked true, so the result reports
            // success with a total of one.
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, end - start);
        }
    }

}
