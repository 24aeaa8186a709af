package kd.bos.nocode.restapi.service.query;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateRangeField;
import kd.bos.nocode.ext.metadata.form.IHasStatusControl;
import kd.bos.nocode.ext.metadata.form.control.NoCodeDateRangeFieldAp;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 只支持单据头上一级的结果返回，子级还返回的话需要改成递归
 *
 */
public class EntryQueryService   {


    private static final String ENTRY = "entry";

    public Pair<Boolean, RestApiServiceData<RestApiQueryResult>> handle(RestApiQueryParam param) {
        long startTime = System.currentTimeMillis();
        String entryField = (String) param.getRequest().getHttpQueryString().get(ENTRY);
        if (StringUtils.isEmpty(entryField)) {
            return new Pair<>(false, null);
        }
        // 构造查询参数
        Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
        QFilter[] filters = qFilterPair.getValue();
        // 获取所有分录字段
        String formId = param.getFormId();
        MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
        EntityType entityType = dt.getAllEntities().get(entryField);
        Set<String> selectSet = entityType.getFields().keySet();
        // 和字段配置求一次交集
        Map<String, IDataEntityProperty> allFields = ListConfigUtils.getAllFields(formId);
        selectSet.retainAll(allFields.keySet());
        // 获取头数据
        DynamicObject[] mainTableRows = BusinessDataServiceHelper.load(param.getFormId(), String.join(",", selectSet), filters);
        List<Map<String, Object>> rows = new ArrayList<>(0);
        int totalCount = 0;
        boolean isLastPage = false;
        if (ArrayUtils.isNotEmpty(mainTableRows)) {
            DynamicObjectCollection entryEntityRows = mainTableRows[0].getDynamicObjectCollection(entryField);
            totalCount = entryEntityRows.size();
            // 分页截取
            List<List<DynamicObject>> pages = Lists.partition(entryEntityRows, param.getPage_size());
            int index = param.getPage_no() - 1;
            if (index < pages.size()) {
                List<DynamicObject> pageEntryEntityRows = pages.get(index);
                // 增加前缀
                Set<String> foramtSet = selectSet.stream().map(e -> entryField + "." + e).collect(Collectors.toSet());
                rows = PropertyHandleUtil.toMapListRootByColumn(formId, entryField, pageEntryEntityRows.toArray(new DynamicObject[0]), foramtSet);
            }
            if (index == (pages.size() - 1)) {
                isLastPage = true;
            }
        }
        RestApiQueryResult restApiQueryResult = new RestApiQueryResult();
        restApiQueryResult.getExtra().put("fieldInfo", getFieldInfoList(formId, selectSet, allFields));
        restApiQueryResult.setRows(rows);
        restApiQueryResult.setTotalCount(totalCount);
        restApiQueryResult.setLastPage(isLastPage);
        restApiQueryResult.setPageNo(param.getPage_no());
        restApiQueryResult.setPageSize(param.getPage_size());

        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(restApiQueryResult);
        return new Pair<>(true, RestApiServiceData.ofTrue(response, getCostTime(startTime)));
    }

    private long getCostTime(long startTime) {
        return System.currentTimeMillis() - startTime;
    }

    private List<Map<String, String>> getFieldInfoList(String formId, Set<String> fields, Map<String, IDataEntityProperty> allFields) {
        List<Map<String, String>> fieldInfoList = new ArrayList<>(fields.size());
        formId = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
        Map<String, EntityItem<?>> key2Item = new HashMap<>(entityMetadata.getItems().size());
        // 存储时间范围字段关联的两个日期字段
        Map<String, Set<String>> dateRangeKeys = new HashMap<>(10);

        entityMetadata.getItems().forEach(item -> {
            if (item instanceof NoCodeDateRangeField) {
                NoCodeDateRangeField dateRangeField = (NoCodeDateRangeField) item;
                key2Item.put(dateRangeField.getStartDateFieldKey(), item);
                key2Item.put(dateRangeField.getEndDateFieldKey(), item);
                Set<String> keys = new HashSet<>();
                keys.add(dateRangeField.getStartDateFieldKey());
                keys.add(dateRangeField.getEndDateFieldKey());
                dateRangeKeys.put(dateRangeField.getKey(), keys);
            } else {
                key2Item.put(item.getKey(), item);
            }
        });


        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
        Set<String> keys2Hide = new HashSet<>(10);
        formMetadata.getItems().forEach(ap -> {
            if (ap instanceof IHasStatusControl && ((IHasStatusControl) ap).isHide()) {
                // 时间范围控件隐藏
                if (ap instanceof NoCodeDateRangeFieldAp) {
                    Set<String> keys = dateRangeKeys.get(ap.getKey());
                    if (keys != null && !keys.isEmpty()) {
                        keys2Hide.addAll(keys);
                    }
                } else {
                    keys2Hide.add(ap.getKey());
                }
            }
        });
        fields.forEach(f -> {
            if (!keys2Hide.contains(f)) {
                Map<String, String> fieldInfo = new HashMap<>(3);
                fieldInfo.put("number", f);
                EntityItem<?> item = key2Item.get(f);
                IDataEntityProperty property = allFields.get(f);
                fieldInfo.put("name", property.getDisplayName().toString());
                fieldInfo.put("type", item.getClass().getSimpleName().toLowerCase());
                fieldInfoList.add(fieldInfo);
            }
        });
        return fieldInfoList;
    }
}
