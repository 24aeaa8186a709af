/*
 * Handles a batch REST request over list records. It first queries the ids that match the
 * request's filter, search and list-schema filters, allowing at most 500. It then either updates
 * field values through a field-update processor or runs a business button through a button
 * processor. Finally it turns the processor's result into a per-record failure report with list
 * row numbers. Both getPendingIdList and getId2NumberMap default the param's order to "id desc"
 * when it is empty. As a result, the id query and the row-number lookup sort the same way.
 */
package kd.bos.nocode.restapi.service.batch.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.api.BatchRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiBatchParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.batch.ListDataBatchProcessor;
import kd.bos.nocode.restapi.service.batch.impl.BizButtonBatchProcessor;
import kd.bos.nocode.restapi.service.batch.impl.FieldValueUpdateBatchProcessor;
import kd.bos.nocode.restapi.service.batch.pojo.BatchProcessResult;
import kd.bos.nocode.restapi.service.batch.pojo.ErrorInfo;
import kd.bos.nocode.restapi.service.batch.pojo.PendingField;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListSchemaUtils;
import kd.bos.nocode.servicehelper.AssociationServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class BatchRestApiServiceImpl implements BatchRestApiService {

    /**
     * Per-request cap. The id query asks for one more than this, so a list longer than the cap
     * shows that too many records matched.
     */
    private static final int DEFAULT_MAX_COUNT = 500;

    @Override
    public RestApiServiceData<RestBaseFilterResult> execute(RestApiBatchParam param) {
        long startTime = System.currentTimeMillis();
        String appNumber = param.getAppNumber();
        String formId = param.getFormId();
        List<Object> idList = getPendingIdList(param, formId);
        // At most 501 ids come back. A size of 501 means more than 500 records matched, and the
        // whole request fails before any processing.
        if (idList.size() > DEFAULT_MAX_COUNT) {
            throw new RestApiException(String.format("单次处理最多支持%d条", DEFAULT_MAX_COUNT));
        }
        BatchProcessResult batchProcessResult;
        if ("edit".equalsIgnoreCase(param.getOperation())) {
            // Stays true unless the first pending field has an association. The update processor
            // then skips association handling.
            boolean ignoreAssociation = true;
            List<PendingField> pendingFields = buildPendingFields(param);
            // 判断第一个待更新字段是否存在关联信息
            if (!pendingFields.isEmpty()) {
                // Only the first pending field is checked. item1 says whether the field has an
                // association, and item2 names the linked field on the referenced bill entity.
                Tuple<Boolean, String> tuple = AssociationServiceHelper.existAssociation(formId,
                        pendingFields.get(0).getField());
                if (tuple.item1) {
                    // The field's property is read as a referenced-bill property to find the other
                    // bill's entity. The linked field on that entity is then looked up by the name
                    // from the tuple.
                    INoCodeRefBillProp prop = (INoCodeRefBillProp) pendingFields.get(0).getProperty();
                    String billEntityId = prop.getBillEntityId();
                    MainEntityType type = EntityMetadataCache.getDataEntityType(billEntityId);
                    String targetField = tuple.item2;
                    INoCodeRefBillProp targetProp = (INoCodeRefBillProp) type.getProperty(targetField);
                    // 单选时，不允许批量更新字段
                    if (!targetProp.isMultiSelect() && idList.size() > 1 && !pendingFields.get(0).getValue().isEmpty()) {
                        MainEntityType sourceType = EntityMetadataCache.getDataEntityType(formId);
                        throw new RestApiException(String.format("一个%s无法同时关联多个%s",
                                type.getDisplayName(), sourceType.getDisplayName()));
                    }
                    ignoreAssociation = false;
                }
            }
            ListDataBatchProcessor batchProcessor = new FieldValueUpdateBatchProcessor(pendingFields,
                    ignoreAssociation);
            batchProcessResult = batchProcessor.process(appNumber, formId, idList);
        } else {
            // Any operation other than "edit" is treated as a business-button key for the entity.
            batchProcessResult = new BizButtonBatchProcessor(param.getOperation()).process(appNumber, formId, idList);
        }
        // The row-number map is built after processing and is used only to label failed records.
        Map<Object, Integer> id2NumberMap = getId2NumberMap(param, formId);
        return parseBatchProcessResult(batchProcessResult, idList, id2NumberMap, startTime);
    }

    /**
     * Maps each record id to its row number in the list. The lookup uses the request's queryFilter
     * and search, the schema and the order. Like getPendingIdList, it writes the default order
     * back into param.
     */
    private Map<Object, Integer> getId2NumberMap(RestApiBatchParam param, String formId) {
        if (StringUtils.isEmpty(param.getOrderBy())) {
            param.setOrderBy("id desc");
        }
        String queryFilter = param.getQueryFilter();
        String search = param.getSearch();
        QFilter[] tempFilters = FilterUtil.getQFilters(param.getFormId(), queryFilter, search);
        return ListSchemaUtils.getId2NumberMap(param.getAppNumber(), formId, param.getSchemaId(), param.getOrderBy(), tempFilters);
    }

    /**
     * Builds the filters from filter and search, then appends the list schema's own filters. For
     * business operations only, it also appends the user's view data-rule filter. It then fetches
     * only primary keys, limited to 501.
     */
    @NotNull
    private static List<Object> getPendingIdList(RestApiBatchParam param, String formId) {
        QFilter[] filters = FilterUtil.getQFilters(formId, param.getFilter(), param.getSearch());
        String schemaId = param.getSchemaId();
        // schemaId is parsed as a long, so a missing or non-numeric schema id fails here with
        // NumberFormatException.
        filters = ArrayUtils.addAll(filters, ListSchemaService.create().getSchemaFilters(Long.parseLong(schemaId)));
        long uid = RequestContext.get().getCurrUserId();
        if (!"edit".equalsIgnoreCase(param.getOperation())) {// 非编辑（即仅业务操作）才验证列表的查看权限
            QFilter filter = NoCodePermissionServiceHelper.getDataRuleFilter(uid, formId, PermItemEnum.VIEW);
            filters = ArrayUtils.addAll(filters, filter);
        }
        if (StringUtils.isEmpty(param.getOrderBy())) {
            param.setOrderBy("id desc");
        }
        // 只查单据Id，后端处理时单据Id就够了
        return QueryServiceHelper.queryPrimaryKeys(formId, filters, param.getOrderBy(), DEFAULT_MAX_COUNT + 1);
    }

    /**
     * On success, every id counts as a success. Otherwise errors are grouped by id. Each id that
     * has errors and also a row number becomes one failed item, in idList order. For example, 10
     * ids with errors on 3, one of them absent from the row map, give 2 failed and 8 succeeded.
     * Errors keyed by ids outside idList are not reported.
     */
    private RestApiServiceData<RestBaseFilterResult> parseBatchProcessResult(BatchProcessResult batchProcessResult,
                                                                             List<Object> idList,
                                                                             Map<Object, Integer> id2NumberMap,
                                                                             long startTime) {
        RestBaseFilterResult batchResult = new RestBaseFilterResult();
        if (batchProcessResult.isSuccess()) {
            batchResult.setSuccessCount(idList.size());
        } else {
            Map<Object, List<ErrorInfo>> id2ErrorInfos = batchProcessResult.getErrorInfoList().stream()
                    .collect(Collectors.groupingBy(ErrorInfo::getId));
            List<RestBaseFilterItemData> batchItemDataList = new ArrayList<>(id2ErrorInfos.size());
            idList.stream()
                    .filter(id2ErrorInfos::containsKey)
                    .filter(id2NumberMap::containsKey)
                    .forEach(id -> {
                        List<ErrorInfo> errors = id2ErrorInfos.get(id);
                        RestBaseFilterItemData restApiBatchItemData = new RestBaseFilterItemData();
                        restApiBatchItemData.setId(id.toString());
                        restApiBatchItemData.setBillIndex(id2NumberMap.get(id));
                        restApiBatchItemData.setBillStatus(Boolean.FALSE);
                        // Messages pass through a Set. Duplicate texts for one record collapse,
                        // and their order is not fixed.
                        restApiBatchItemData.setErrors(Lists.newArrayList(getErrorMessages(errors).iterator()));
                        batchItemDataList.add(restApiBatchItemData);
                    });
            batchResult.setSuccessCount(idList.size() - batchItemDataList.size());
            batchResult.setFailCount(batchItemDataList.size());
            batchResult.setResult(batchItemDataList);
            // If no error could be tied to a listed, numbered record, the overall flag is flipped
            // to success.
            if (CollectionUtils.isEmpty(batchItemDataList)) {
                batchProcessResult.setSuccess(true);
            }
        }
        RestApiResponse<RestBaseFilterResult> response = new RestApiResponse<>();
        response.setData(batchResult);
        // The last argument is the elapsed time in milliseconds since execute started.
        return RestApiServiceData.of(batchProcessResult.isSuccess(), response, System.currentTimeMillis() - startTime);
    }

    private Set<String> getErrorMessages(List<ErrorInfo> errors) {
        return errors.stream().map(ErrorInfo::getMessage).collect(Collectors.toSet());
    }

    /**
     * Turns the raw field maps into PendingField objects by serializing them to JSON and reading
     * them back. It then attaches each field's property from the form's entity metadata. A field
     * name that the entity no longer has throws, asking the user to refresh the list.
     */
    private List<PendingField> buildPendingFields(RestApiBatchParam param) {
        List<Map<String, Object>> fields = param.getFields();
        List<PendingField> pendingFields = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(fields), PendingField.class);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(param.getFormId());
        pendingFields.forEach(pendingField -> {
            DynamicProperty property = dataEntityType.getProperty(pendingField.getField());
            if (Objects.isNull(property)) {
                throw new RestApiException(String.format("字段[%s]可能已经被删除或者属性不存在，请刷新列表后重试", pendingField.getField()));
            }
            pendingField.setProperty(property);
        });
        return pendingFields;
    }

}
