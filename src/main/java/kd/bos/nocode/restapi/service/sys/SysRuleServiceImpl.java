/*
 * Routes a REST call for rules to one of three nested handlers, chosen by the runtime type of its
 * parameter, and throws a RestApiException for any other type. The save path does the real work.
 * It turns each incoming map into a bos_nocode_rule record and records each item's success or
 * error in a list kept in input order. It then saves all built records in one batch and reports
 * overall success only when every item succeeded. Handlers are created fresh per call and share no
 * state beyond the static logger.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.formula.FormulaEngine;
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
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SysRuleServiceImpl {

    /**
     * The first instanceof match wins. The unchecked cast to RestApiServiceData<R> relies on the
     * caller choosing R to match the selected handler's result type.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if (param instanceof RestApiSaveParam) {
            RuleServiceSaveImpl ruleServiceSave = new RuleServiceSaveImpl();
            return (RestApiServiceData<R>) ruleServiceSave.execute((RestApiSaveParam) param);
        } else if (param instanceof RestApiQueryParam) {
            RuleServiceQueryImpl ruleServiceQuery = new RuleServiceQueryImpl();
            return (RestApiServiceData<R>) ruleServiceQuery.execute((RestApiQueryParam) param);
        } else if (param instanceof RestApiDeleteParam) {
            RuleDeleteServiceImpl ruleServiceDelete = new RuleDeleteServiceImpl();
            return (RestApiServiceData<R>) ruleServiceDelete.execute((RestApiDeleteParam) param);
        }
        throw new RestApiException("请求不支持");
    }


    private static final Log log = LogFactory.getLog(SysRuleServiceImpl.class);

    private static final String PROP_NAME = "name";

    public static class RuleServiceSaveImpl implements SaveRestApiService {

        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            // The timer starts before validation, so modelTimeCost covers checking, record
            // building and the batch save.
            long startTime = System.currentTimeMillis();
            // 参数校验
            checkParam(param);

            // 保存数据
            List<RestApiSaveItemData> saveIds = executeSave(param.getDataList());

            // 接口返回结果
            RestApiSaveResult apiSaveResult = RestApiSaveResult.of(saveIds);

            // 返回响应对象
            long modelTimeCost = System.currentTimeMillis() - startTime;
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(apiSaveResult);

            // 这里如果有一个错了都当成失败
            boolean allMatch = apiSaveResult.getResult()
                    .stream()
                    .allMatch(RestApiSaveItemData::isBillStatus);
            // allMatch on an empty stream is true, so a request with an empty data list reports
            // success.
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            }
            // The response carrying the per-item results is attached on failure too, so callers
            // can see which items failed.
            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), "操作失败", response, modelTimeCost);
        }

        private void checkParam(RestApiSaveParam param) {
            // 参数校验
        }

        /**
         * sourceDatas must be non-null. Each result item is added before processing, so entry i of
         * the returned list always matches input map i, failed ones included. Any exception while
         * building a record, including ClassCastException from wrongly typed values, marks only
         * that item failed and keeps it out of the save batch.
         */
        protected List<RestApiSaveItemData> executeSave(List<Map<String, Object>> sourceDatas) {
            List<RestApiSaveItemData> results = new ArrayList<>(sourceDatas.size());

            List<DynamicObject> save = new ArrayList<>(sourceDatas.size());
            for (Map<String, Object> data : sourceDatas) {
                RestApiSaveItemData item = new RestApiSaveItemData();
                results.add(item);

                DynamicObject dy = null;
                try {
                    String ruleType = (String) data.get("ruleType");
                    // A missing ruleType is null, so it falls through to the exception instead of
                    // throwing NullPointerException here.
                    if ("0".equals(ruleType)) {
                        dy = dealWithFormRule(data);
                    } else {
                        throw new RestApiException("规则类型不支持");
                    }
                } catch (Exception e) {
                    item.setBillStatus(false);
                    item.addError(e);
                    continue;
                }
                save.add(dy);
                item.setBillStatus(true);
            }

            // This runs once after the loop, even with an empty array. Items were already marked
            // true before it runs, and an exception from it propagates out of execute.
            SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
            return results;
        }

        //表单规则
        private DynamicObject dealWithFormRule(Map<String, Object> data) {
            // Stores the raw preCondition and trueAction lists as JSON plus two derived
            // comma-separated key lists. Both lists must be non-null, since both are iterated
            // below.
            String formId = (String) data.get("formId");
            String ruleType = (String) data.get("ruleType");
            String name = (String) data.get("name");

            List<Map<String, Object>> preCondition = (List<Map<String, Object>>) data.get("preCondition");
            String conditionExpr = SerializationUtils.toJsonString(preCondition);

            List<Map<String, Object>> trueAction = (List<Map<String, Object>>) data.get("trueAction");
            String actionExpr = SerializationUtils.toJsonString(trueAction);
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bos_nocode_rule");
            dy.set("name", name);
            dy.set("formid", formId);
            dy.set("expression", conditionExpr);
            dy.set("trueaction", actionExpr);
            dy.set("ruletype", ruleType);
            dy.set("creater", RequestContext.get().getCurrUserId());

            StringBuilder expression = new StringBuilder();
            // Each condition contributes fieldName, compareType and, when present,
            // fieldValue.value, followed by " and ". For example, a ">" {value:1} followed by b
            // "=" with a null fieldValue builds "a>1 and b= and ".
            for (Map<String, Object> map : preCondition) {
                if (map.get("fieldValue") == null) {
                    expression.append(map.get("fieldName")).append(map.get("compareType")).append(" and ");
                } else {
                    Map<String, Object> valueMap = (Map<String, Object>) map.get("fieldValue");
                    expression.append(map.get("fieldName")).append(map.get("compareType")).append(valueMap.get("value")).append(" and ");
                }
            }
            if (StringUtils.isNotBlank(expression.toString())) {
                // Cuts the trailing five-character " and ". The blank check guards this, so an
                // empty preCondition never reaches a negative substring end.
                expression = new StringBuilder(expression.substring(0, expression.length() - 5));
                // The variables the formula engine extracts become depfldkeys. With no conditions,
                // depfldkeys is left unset.
                String[] vars = FormulaEngine.extractVariables(expression.toString());
                String depfldkeys = String.join(",", Arrays.asList(vars));
                dy.set("depfldkeys", depfldkeys);
            }

            StringBuilder affectfldkeys = new StringBuilder();
            for (Map<String, Object> action : trueAction) {
                // The key is read exactly as "filedName". If an action lacks it, StringBuilder
                // appends "null,".
                String fieldKey = (String) action.get("filedName");
                affectfldkeys.append(fieldKey).append(",");
            }
            if (!StringUtils.isBlank(affectfldkeys.toString())) {
                // Drops the final comma, so "f1,f2," becomes "f1,f2". An empty trueAction leaves
                // affectfldkeys unset.
                affectfldkeys = new StringBuilder(affectfldkeys.substring(0, affectfldkeys.length() - 1));
                dy.set("affectfldkeys", affectfldkeys.toString());
            }

            return dy;
        }

    }

    public static class RuleServiceQueryImpl implements QueryRestApiService {

        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            // The parameter is not read. The handler always answers with a new RestApiQueryResult
            // wrapped in a success response.
            long startTime = System.currentTimeMillis();

            // 接口返回结果
            RestApiQueryResult result = new RestApiQueryResult();

            // 响应结果
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);

            log.debug("nocode AppServiceQueryImpl execute end");
            long endTime = System.currentTimeMillis();
            // Start and end timestamps are passed here, whereas the save path passes a computed
            // duration.
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }


    }

    public static class RuleDeleteServiceImpl implements DeleteRestApiService {
        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            long start = System.currentTimeMillis();

            // data 真实作用的数据
            Map<String, Object> data = (Map<String, Object>) param.getRequest().getData();
            // Expects the request data to be a map whose "data" entry is a list of maps. Another
            // shape raises ClassCastException.
            List<Map<String, Object>> list = (List<Map<String, Object>>) data.get("data");

            RestApiDeleteResult ret = new RestApiDeleteResult();
            RestBaseFilterItemData item = new RestBaseFilterItemData();

            // 公有数据
            List<RestBaseFilterItemData> resultsData = new ArrayList<>(1);
            resultsData.add(item);
            long end = System.currentTimeMillis();

            // The result always holds exactly one default-constructed item, hence the fixed total
            // count of 1.
            ret.setTotalCount(1L);
            ret.setResult(resultsData);
            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            response.setData(ret);
            // The success flag is whatever isBillStatus returns for that single untouched item.
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, end - start);
        }
    }
}
