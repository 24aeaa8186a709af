/*
 * Manages each user's saved list views of a no-code form: view settings live in
 * bos_nocode_list_schema records, and bos_nocode_userschema link rows tie a view to a user and
 * form with an active flag and a display index. Reading through get first creates a default view
 * if the user has no link rows. It then merges each link row's active flag and index into the view
 * maps and turns stored combo names into item values. It normalises the active flags, sorts by
 * index and warms each view's config cache on a background pool. New views (add, copy, the
 * default) are saved together with their link row by add0 in a new transaction; update and delete
 * accept only the view's owner.
 */
package kd.bos.nocode.restapi.service.sys.service.impl;

import com.cronutils.utils.StringUtils;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.cache.NoCodeCacheHelper;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.enums.ListSchemaHiddenEnum;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.qing.StatCardRepository;
import kd.bos.nocode.restapi.service.sys.common.ListConfigQueryImpl;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;

public class ListSchemaServiceImpl implements ListSchemaService {

    /**
     * Key for the view's sort settings; update skips it when the supplied value is null, and copy
     * carries it over unchanged.
     */
    public static final String ORDER_INFO = "orderInfo";
    private static final Log LOG = LogFactory.getLog(ListSchemaServiceImpl.class);

    public static final int LOCK_TIMEOUT_MILLIS = 3000;

    /**
     * Name given to the view that createDefaultSchemaIfNotExist makes; DEFAULT_CREATOR is stored
     * as its creater.
     */
    public static final String DEFAULT_SCHEMA_NAME = "全部";
    public static final long DEFAULT_CREATOR = 0L;
    /**
     * Field keys: userId and formId exist on both the view and the link entity, while schemaId,
     * active and index belong to the link rows.
     */
    public static final String USER_ID= "userId",FORM_ID= "formId",SCHEMA_ID= "schemaId",ACTIVE= "active",INDEX= "index";

    public static final String ID= "id",NAME= "name",CREATER= "creater",HIDDEN= "hidden" ,COPY_SCHEMA_ID= "copySchemaId"
            ,PAGE_SIZE="pageSize",LIST_ITEMS="listItems",FILTER_ROWS="filterRows",STAT_CARDS = "statCards",
            SCHEMA_TYPE="schematype",GANTT_CONFIG="ganttconfig",GANTT_TIMEMODE="timemode" ;

    public static final String DATA_NOT_EXIST_MESSAGE = "您要操作的数据在系统中不存在，可能已经被删除或者无权访问";
    /**
     * Expands to "schemaId,active,index", the link-row fields that get, activate and inactivate
     * load before reading or changing the active flag.
     */
    public static final String SCHEMA_ID_ACTIVE_INDEX = String.format("%s,%s,%s", SCHEMA_ID, ACTIVE, INDEX);
    /**
     * Shared by all instances of this class; only cacheSchemaConfigAsync submits work to it, so
     * get can return without waiting for cache warming.
     */
    protected static ExecutorService es = ThreadPools.newCachedExecutorService("NoCode-ListSchemaService-Thread", 3, 6);
    /**
     * 获取一个表单的所有视图
     * @param userId 指定查询用户
     * @param formId 表单标识
     * @return 视图集合, 每一个视图中有一个active属性标明视图的是否处于激活状态
     */
    @Override
    public List<Map<String, Object>> get(long userId, String formId){
        // Checked before anything is written, so an unknown form never gets a default view created
        // for it.
        if(!FormMetadataUtils.existByFormId(formId)){
            throw new RestApiException("表单不存在");
        }
        QFilter userIdFilter = new QFilter(USER_ID, QCP.equals, userId);
        QFilter formIdFilter = new QFilter(FORM_ID, QCP.equals, formId);
        QFilter[] filters = {userIdFilter, formIdFilter};
        // 如果当前表单下没有视图就创建一个默认的
        createDefaultSchemaIfNotExist(userId, formId);
        // Loaded after createDefaultSchemaIfNotExist, so a first-time caller sees at least the new
        // default link row. Collectors.toMap throws IllegalStateException on a duplicate key, so
        // two link rows for the same view, user and form make this call fail.
        DynamicObject[] userSchemaMiddle = BusinessDataServiceHelper.load("bos_nocode_userschema", SCHEMA_ID_ACTIVE_INDEX, filters);
        Map<Long, DynamicObject> schemaId2UserSchema = Arrays.stream(userSchemaMiddle).collect(Collectors.toMap(e -> e.getLong(SCHEMA_ID), Function.identity()));
        Set<Long> schemaIds = schemaId2UserSchema.keySet();
        Set<String> selectSet =Sets.newHashSet(NAME,USER_ID,FORM_ID,HIDDEN,SCHEMA_TYPE,GANTT_CONFIG,GANTT_TIMEMODE);
        // Only views that this user has a link row for are loaded, which is why the map lookups in
        // the loop below always find an entry.
        QFilter schemaIdsFilter=new QFilter(ID,"in",schemaIds);
        // The createdate order matters for handleActiveStatus, which runs before the index sort
        // and picks the first row in this order.
        DynamicObject[] schemas= BusinessDataServiceHelper.load("bos_nocode_list_schema", "name,userId,formId,hidden,schemaType,ganttConfig,timemode", new QFilter[]{schemaIdsFilter},"createdate");
        List<Map<String, Object>> rows=PropertyHandleUtil.toMapListRoot("bos_nocode_list_schema", "$", schemas,selectSet);

        // The combo properties of the view entity are looked up once and reused for every row when
        // stored item names are turned into item values.
        MainEntityType dt =NcEntityTypeUtil.getDataEntityType("bos_nocode_list_schema");
        ComboProp schemaTypeProperty= (ComboProp) NcEntityTypeUtil.findProperty(dt,SCHEMA_TYPE);
        ComboProp timeModeProperty= (ComboProp) NcEntityTypeUtil.findProperty(dt,GANTT_TIMEMODE);

        //如果视图类型为空，使用默认值
        for (Map<String, Object> row : rows) {
            Long schemaId = (Long) row.get(ID);
            // Active and index come from the link row rather than from the view record, so the
            // same view can be active for one user and not for another.
            row.put(ACTIVE, schemaId2UserSchema.get(schemaId).getBoolean(ACTIVE));
            row.put(INDEX, schemaId2UserSchema.get(schemaId).getInt(INDEX));
            String ganttConfig  =(String) row.get(GANTT_CONFIG);
            if(!StringUtils.isEmpty(ganttConfig)){
                // Gantt config is stored as a JSON string and returned parsed as a list; an empty
                // value is left in the map unchanged.
                row.put(GANTT_CONFIG, SerializationUtils.fromJsonString(ganttConfig,ArrayList.class));
            }
            String schemaType =(String) row.get(SCHEMA_TYPE);
            // An empty stored type becomes the first combo item's value, and a name that matches
            // no item becomes null (see getComboItemValue).
            row.put(SCHEMA_TYPE,getComboItemValue(schemaTypeProperty,schemaType));

            String timeMode =(String) row.get(GANTT_TIMEMODE);
            row.put(GANTT_TIMEMODE,getComboItemValue(timeModeProperty,timeMode));
        }

        // handle active status
        handleActiveStatus(rows);

        // Ascending by index; add0 gives each new view the user's current maximum plus one, so
        // views list in the order they were linked. Example: indexes 2, 0, 1 are returned as 0, 1,
        // 2.
        rows.sort(Comparator.comparingInt(e -> (int) e.get(INDEX)));
        //异步执行
        ListConfigQueryImpl listConfigQuery=new ListConfigQueryImpl();
        // One ListConfigQueryImpl is shared by all the tasks; one task per view is started and
        // none is awaited, so the response does not depend on the cache being filled.
        rows.stream().map(e->e.get(ID)).forEach(id->cacheSchemaConfigAsync((Long)id,listConfigQuery));
        return rows;
    }

    /**
     * Example with items named A and B: itemName "a" matches A case-insensitively and returns A's
     * value, an empty itemName returns A's value, and "c" returns null. With no items at all the
     * result is always null.
     */
    private  Object  getComboItemValue(ComboProp comboProperty ,String itemName){
        if(comboProperty.getComboItems().size()==0){return null;}
        if(StringUtils.isEmpty(itemName)){return  comboProperty.getComboItems().get(0).getValue();}
        java.util.Optional<ValueMapItem> first = comboProperty.getComboItems().stream().filter(i -> itemName.equalsIgnoreCase(i.getName().toString())).findFirst();
        return first.map(valueMapItem -> valueMapItem.getValue()).orElse(null);
    }

    /**
     * Example: flags [false, false] become [true, false], marking the earliest-created view. Flags
     * [true, false, true] become [true, false, false], because only the first active row keeps its
     * flag.
     */
    private void handleActiveStatus(List<Map<String, Object>> rows) {
        // handle active status
        boolean existActive = rows.stream().anyMatch(e -> (boolean) e.get(ACTIVE));
        // not exist active schema
        if (!existActive) {
            rows.stream().findFirst().ifPresent(e -> e.put(ACTIVE, true));
        }
        // multi active schema
        else {
            Long activeSchemaId = rows.stream().filter(e -> (boolean) e.get(ACTIVE)).findFirst().map((Function<Map<String, Object>, Long>) e -> (long) e.get(ID)).orElse(0L);
            if (activeSchemaId != 0) {
                rows.stream().filter(e -> !((long) e.get(ID)==activeSchemaId)).forEach(e -> e.put(ACTIVE, false));
            }
        }
    }

    /**
     * 异步执行
     * @param schemaId  list_shcema 的ID
     * @param listConfigQuery 查询参数
     */
    private void cacheSchemaConfigAsync(long schemaId, ListConfigQueryImpl listConfigQuery){
        // Any exception thrown by the task is held in the discarded future, so a failed cache load
        // never reaches the caller of get.
        CompletableFuture.runAsync(() -> {
            listConfigQuery.getListConfigBySchemaId(schemaId,false);
        }, es);
    }

    /**
     * 如果默认视图不存在为其创建一个默认视图
     */
    private void createDefaultSchemaIfNotExist(long userId, String formId) {
        // exist checks link rows, not view records, so a view without a link row for this user
        // does not stop a new default from being made.
        if (!exist(userId, formId)) {
            DynamicObject listSchemaObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_list_schema");
            listSchemaObj.set(FORM_ID, formId);
            listSchemaObj.set(NAME, DEFAULT_SCHEMA_NAME);
            listSchemaObj.set(HIDDEN, ListSchemaHiddenEnum.NONE.toString());
            listSchemaObj.set(PAGE_SIZE, 20);
            listSchemaObj.set(CREATER, DEFAULT_CREATOR);
            listSchemaObj.set(USER_ID, userId);
            listSchemaObj.set(SCHEMA_TYPE,0);
            listSchemaObj.set(GANTT_TIMEMODE,0);
            // Saved as active and, because getMaxIndex returns -1 when the user has no link rows,
            // with index 0.
            add0(listSchemaObj,true);
        }
    }


    @Override
    public DynamicObject add( Map<String, Object> dataItem) {
        String formId = (String) dataItem.get(FORM_ID);
        String name = (String) dataItem.get(NAME);
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject listSchemaObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_list_schema");
        listSchemaObj.set(FORM_ID, formId);
        listSchemaObj.set(NAME, name);
        listSchemaObj.set(HIDDEN, ListSchemaHiddenEnum.NONE.toString());
        listSchemaObj.set(PAGE_SIZE, 20);
        listSchemaObj.set(CREATER, userId);
        listSchemaObj.set(USER_ID, userId);
        if(dataItem.containsKey(SCHEMA_TYPE)){
            listSchemaObj.set(SCHEMA_TYPE, dataItem.get(SCHEMA_TYPE));
        }
        if( dataItem.containsKey(GANTT_CONFIG) &&  dataItem.get(GANTT_CONFIG)!=null){
            String info = SerializationUtils.toJsonString( dataItem.get(GANTT_CONFIG));
            listSchemaObj.set(GANTT_CONFIG, info);
        }
        if(dataItem.containsKey(GANTT_TIMEMODE)){
            listSchemaObj.set(GANTT_TIMEMODE, dataItem.get(GANTT_TIMEMODE));
        }
        // A new view starts with the form's current list-item configuration stored as JSON.
        listSchemaObj.set(LIST_ITEMS, SerializationUtils.toJsonString(ListConfigUtils.getListItemConfig(formId)));
        // Added as inactive; the caller has to call activate to make it the current view.
        return add0(listSchemaObj,false);
    }

    /**
     * The view is saved first so that its primary key exists for the link row's schemaId. Both
     * saves run in a new transaction, and any exception marks it for rollback, is logged at debug
     * level and is rethrown as a RestApiException carrying the cause's message.
     */
    private DynamicObject add0(DynamicObject listSchemaObj, boolean active) {
        DynamicObject result;
        try (TXHandle ignored = TX.requiresNew()) {
            try {

                SaveServiceHelper.save(new DynamicObject[]{listSchemaObj});
                long userId = listSchemaObj.getLong(USER_ID);
                String formId = listSchemaObj.getString(FORM_ID);
                DynamicObject userSchemaMiddle = BusinessDataServiceHelper.newDynamicObject("bos_nocode_userschema");
                userSchemaMiddle.set(USER_ID, userId);
                userSchemaMiddle.set(FORM_ID, listSchemaObj.get(FORM_ID));
                userSchemaMiddle.set(SCHEMA_ID, listSchemaObj.getPkValue());
                userSchemaMiddle.set(ACTIVE, active);
                // Example: if the user's link rows for this form have indexes 0 and 2, the new row
                // gets 3. The query runs inside the same transaction.
                userSchemaMiddle.set(INDEX, getMaxIndex(userId, formId) + 1);
                SaveServiceHelper.save(new DynamicObject[]{userSchemaMiddle});
                result = listSchemaObj;
            } catch (Exception e1) {
                ignored.markRollback();
                LOG.debug("保存列表视图失败：{}", e1.getMessage(), e1);
                throw new RestApiException("保存列表视图失败：%s", e1.getMessage());
            }
        }
        return result;
    }

    /**
     * 获取表单所有视图中排序规则最大的
     * @return 最大排序规则
     */
    private int getMaxIndex(long userId, String formId) {
        QFilter userIdFilter = new QFilter(USER_ID, QCP.equals, userId);
        QFilter formIdFilter = new QFilter(FORM_ID, QCP.equals, formId);
        QFilter[] filters = {userIdFilter, formIdFilter};
        DynamicObjectCollection query = QueryServiceHelper.query("bos_nocode_userschema", INDEX, filters, INDEX+" desc", 1);
        if (CollectionUtils.isEmpty(query)) {
            return -1;
        }
        return  query.get(0).getInt(INDEX);
    }

    /**
     * 获取视图详情
     * @param schemaId 表单视图id
     * @return 视图详情
     */
    @Override
    public Optional<DynamicObject> getSchemaDetails(long schemaId) {
        // The Optional is empty when no view record has this id; getFilterRows and
        // getSchemaFilters turn that into empty results.
        QFilter schemaIdFilter = new QFilter("id", "=", schemaId);
        return Optional.ofNullable(BusinessDataServiceHelper.loadSingle("bos_nocode_list_schema", new QFilter[]{
                schemaIdFilter
        }));
    }

    /**
     * 更新视图中的某些属性
     * @param dataItem 要更新的属性值
     * @return 更新后的视图
     */
    @Override
    public DynamicObject update(Map<String, Object> dataItem) {
        // The id arrives as a string in dataItem and is parsed here; a value that is not numeric
        // makes parseLong throw NumberFormatException.
        String schemaIdStr = (String) dataItem.get(ID);
        long schemaId = Long.parseLong(schemaIdStr);
        QFilter schemaIdFilter = new QFilter(ID, "=", schemaId);
        DynamicObject schemaObj = BusinessDataServiceHelper.loadSingle("bos_nocode_list_schema",
                new QFilter[]{schemaIdFilter});
        if (Objects.isNull(schemaObj)) {
            throw new RestApiException(DATA_NOT_EXIST_MESSAGE);
        }
        String formId = (String) schemaObj.getString(FORM_ID);
        long userId = RequestContext.get().getCurrUserId();
        // Only the user stored as the view's owner may change it; the creater field is not
        // consulted.
        if (userId != schemaObj.getLong(USER_ID)) {
            throw new RestApiException("没有权限修改此视图");
        }
        // From here on the update is partial: only keys present in dataItem are applied, and
        // absent keys keep their stored values.
        if (dataItem.containsKey(NAME)) {
            schemaObj.set(NAME, dataItem.get(NAME));
        }
        if (dataItem.containsKey(HIDDEN)) {
            schemaObj.set(HIDDEN, dataItem.get(HIDDEN));
        }
        if (dataItem.containsKey(PAGE_SIZE)) {
            // The cast requires pageSize to arrive as an Integer.
            int pageSize = (int) dataItem.get(PAGE_SIZE);
            schemaObj.set(PAGE_SIZE, pageSize);
        }
        if (dataItem.containsKey(LIST_ITEMS)) {
            String listItems = SerializationUtils.toJsonString(dataItem.get(LIST_ITEMS));
            schemaObj.set(LIST_ITEMS, listItems);
        }
        if (dataItem.containsKey(FILTER_ROWS)) {
            String filterRows = SerializationUtils.toJsonString(dataItem.get(FILTER_ROWS));
            schemaObj.set(FILTER_ROWS, filterRows);
        }
        if (dataItem.containsKey(ORDER_INFO) && dataItem.get(ORDER_INFO) != null) {
            String orderInfo = SerializationUtils.toJsonString(dataItem.get(ORDER_INFO));
            schemaObj.set(ORDER_INFO, orderInfo);
        }
        if(dataItem.containsKey(STAT_CARDS)){
        // Stat cards are saved immediately through their own repository, not as part of schemaObj.
        StatCardRepository.create().update(schemaId, (List<Map<String, Object>>) dataItem.get(STAT_CARDS));
        }
        if(dataItem.containsKey(SCHEMA_TYPE)){
            schemaObj.set(SCHEMA_TYPE, dataItem.get(SCHEMA_TYPE));
        }
        if( dataItem.containsKey(GANTT_CONFIG) &&  dataItem.get(GANTT_CONFIG)!=null){
            String info = SerializationUtils.toJsonString( dataItem.get(GANTT_CONFIG));
            schemaObj.set(GANTT_CONFIG, info);
        }
        if(dataItem.containsKey(GANTT_TIMEMODE)){
            schemaObj.set(GANTT_TIMEMODE, dataItem.get(GANTT_TIMEMODE));
        }
        // The active flag lives on the link rows, so it is written here by activate or inactivate
        // before the view record itself is saved.
        if (dataItem.containsKey(ACTIVE)) {
            boolean active = (boolean) dataItem.get(ACTIVE);
            if (active) {
                activate(userId, formId, schemaId);
            } else {
                inactivate(userId, formId, schemaId);
            }
        }
        SaveServiceHelper.update(schemaObj);
        // Runs after the save, so the next reader of this user's cached view config loads the
        // stored values again.
        clearSchemaConfigCache(userId, formId, schemaId);
        return schemaObj;
    }

    /**
     * 清理视图缓存
     * @param userId 用户id
     * @param formId 表单id
     * @param schemaId 视图id
     */
    private void clearSchemaConfigCache(long userId, String formId, long schemaId) {
        // The entry is found by a key built from "list/schema" and the form id plus a field built
        // from the form, user and view ids; only that one field is removed.
        String listSchemaKey = NoCodeCacheHelper.getCacheKey("list/schema", formId);
        String cacheField = NoCodeCacheHelper.getCacheKey(formId, userId+"", schemaId+"");
        NoCodeCacheService.getInstance().remove(listSchemaKey, cacheField);
    }

    /**
     * 删除视图
     * @param schemaId 表单视图id
     */
    @Override
    public void delete(long schemaId) {
        // Ownership and the last-view rule are both checked before the transaction opens, so a
        // refused delete writes nothing.
        DynamicObject deleteObj = BusinessDataServiceHelper.loadSingle(schemaId, "bos_nocode_list_schema");
        if (Objects.isNull(deleteObj)) {
            throw new RestApiException(DATA_NOT_EXIST_MESSAGE);
        }
        long userId = RequestContext.get().getCurrUserId();
        if (userId != deleteObj.getLong(USER_ID)) {
            throw new RestApiException("没有权限删除此视图");
        }
        String formId = deleteObj.getString(FORM_ID);
        // count works on link rows, so a user whose only link row for this form is this view
        // cannot delete it.
        if (count(userId, formId) == 1) {
            throw new RestApiException("至少要存在一个视图");
        }
        try (TXHandle ignored = TX.requiresNew()) {
            try {

                // The filter is on schemaId only, so every link row pointing at this view is
                // removed, whatever its user, before the view record itself.
                QFilter userSchemaMiddleFilter = new QFilter(SCHEMA_ID, QCP.equals, schemaId);
                DeleteServiceHelper.delete("bos_nocode_userschema", userSchemaMiddleFilter.toArray());
                QFilter schemaFilter = new QFilter(ID, QCP.equals, schemaId);
                DeleteServiceHelper.delete("bos_nocode_list_schema", schemaFilter.toArray());
            } catch (Exception e1) {
                ignored.markRollback();
                LOG.debug("删除列表视图失败：{}", e1.getMessage(), e1);
                throw new RestApiException("删除列表视图失败：%s", e1.getMessage());
            }
        }
    }

    @Override
    public List<Map<String, Object>> getFilterRows(long schemaId) {
            // Returns an empty list when the view is missing or has no stored filter rows;
            // otherwise the stored JSON is parsed into a list of maps.
            return (List) getSchemaDetails(schemaId).map(schemaObj -> {
                String filterRows = schemaObj.getString(FILTER_ROWS);
                if (StringUtils.isEmpty(filterRows)) {
                    return new ArrayList<Map<String, Object>>(0);
                }
                return SerializationUtils.fromJsonStringToList(filterRows, Map.class);
            }).orElseGet(ArrayList::new);
    }

    @Override
    public QFilter[] getSchemaFilters(long schemaId) {
        // The stored filter rows are turned into a filter expression for the form, and that
        // expression is then turned into QFilters. A missing view, empty rows, or a null or empty
        // conversion result each give a zero-length array, so the method never returns null.
        return getSchemaDetails(schemaId).map(schemaObj -> {
            String formId = schemaObj.getString(FORM_ID);
            String filterRowsStr = schemaObj.getString(FILTER_ROWS);
            if (StringUtils.isEmpty(filterRowsStr)) {
                return new QFilter[0];
            }
            List<Map<String, Object>> filterRows = SerializationUtils.fromJsonStringToList(filterRowsStr, Map.class);
            String filterExpr = ListFilterConfigUtils.buildFilter(filterRows, formId);
            QFilter[] filters = FilterUtil.getQFilters(formId, filterExpr);
            if (ArrayUtils.isEmpty(filters)) {
                return new QFilter[0];
            }
            return filters;
        }).orElseGet(() -> new QFilter[0]);
    }

    @Override
    public boolean isDefaultSchema(DynamicObject schemaDetails) {
        // True only for a non-null view whose creater field is null.
        return Objects.nonNull(schemaDetails) && Objects.isNull(schemaDetails.get(CREATER));
    }

    /**
     * 拷贝视图
     * @param dataItem  要复制视图参数
     * @return 复制出的视图
     */
    @Override
    public DynamicObject copy(Map<String, Object> dataItem) {
        long userId = RequestContext.get().getCurrUserId();
        // The source view is found through copySchemaId, which must be a numeric string; the copy
        // takes its name from dataItem rather than from the source.
        String copySchemaIdStr = (String) dataItem.get(COPY_SCHEMA_ID);
        Long copySchemaId = Long.parseLong(copySchemaIdStr);
        QFilter schemaIdFilter = new QFilter(ID, "=", copySchemaId);
        DynamicObject schemaObj = BusinessDataServiceHelper.loadSingle("bos_nocode_list_schema", new QFilter[]{
                schemaIdFilter
        });
        if (Objects.isNull(schemaObj)) {
            throw new RestApiException(DATA_NOT_EXIST_MESSAGE);
        }
        DynamicObject targetSchemaObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_list_schema");
        // 复制字段
        String formId = schemaObj.getString(FORM_ID);
        targetSchemaObj.set(FORM_ID, formId);
        targetSchemaObj.set(NAME, dataItem.get(NAME));
        targetSchemaObj.set(HIDDEN, schemaObj.get(HIDDEN));
        targetSchemaObj.set(PAGE_SIZE, schemaObj.get(PAGE_SIZE));
        String sourceListItems = schemaObj.getString(LIST_ITEMS);
        // A source with no stored list items gets the form's current list-item configuration
        // instead, so the copy never starts with an empty column list.
        targetSchemaObj.set(LIST_ITEMS, StringUtils.isEmpty(sourceListItems)
               ? SerializationUtils.toJsonString(ListConfigUtils.getListItemConfig(formId))
               : sourceListItems);
        targetSchemaObj.set(FILTER_ROWS, schemaObj.get(FILTER_ROWS));
        targetSchemaObj.set(ORDER_INFO, schemaObj.get(ORDER_INFO));
        targetSchemaObj.set(STAT_CARDS, schemaObj.get(STAT_CARDS));
        targetSchemaObj.set(SCHEMA_TYPE,schemaObj.get(SCHEMA_TYPE));
        targetSchemaObj.set(GANTT_CONFIG,schemaObj.get(GANTT_CONFIG));
        targetSchemaObj.set(GANTT_TIMEMODE,schemaObj.get(GANTT_TIMEMODE));
        // 构建创建者
        targetSchemaObj.set(CREATER, userId);
        targetSchemaObj.set(USER_ID, userId);
        return add0(targetSchemaObj,false);
    }

    /**
     * 判断表单视图是否存在
     * @param userId 用户id
     * @param formId 表单id
     * @return 是否存在
     */
    @Override
    public boolean exist(long userId, String formId) {
        QFilter userIdFilter = new QFilter(USER_ID, QCP.equals, userId);
        QFilter formIdFilter = new QFilter(FORM_ID, QCP.equals, formId);
        QFilter[] filters = {userIdFilter, formIdFilter};
        // True as soon as any link row exists for this user and form.
        return ORM.create().exists("bos_nocode_userschema", filters) ;
    }

    /**
     * 激活一个独有的表单视图
     * @param userId 用户id
     * @param formId 表单id
     * @param schemaId 要激活的表单视图id
     */
    @Override
    public void activate(long userId, String formId, long schemaId) {
        QFilter userIdFilter = new QFilter(USER_ID, QCP.equals, userId);
        QFilter formIdFilter = new QFilter(FORM_ID, QCP.equals, formId);
        QFilter[] filters = {userIdFilter, formIdFilter};
        // 如果当前表单下没有视图就创建一个默认的
        createDefaultSchemaIfNotExist(userId, formId);
        DynamicObject[] userSchemaMiddle = BusinessDataServiceHelper.load(
                "bos_nocode_userschema", SCHEMA_ID_ACTIVE_INDEX, filters);
        // Each link row's flag is set to whether it points at schemaId, so at most one stays
        // active. If schemaId is not linked for this user, every row becomes inactive, and get
        // then reports the earliest-created view as active.
        Arrays.stream(userSchemaMiddle).forEach(e -> e.set(ACTIVE, e.getLong(SCHEMA_ID) == schemaId));
        SaveServiceHelper.update(userSchemaMiddle);
    }

    /**
     * Clears only the named view's flag and leaves the other link rows alone, so the user can end
     * up with no active view stored; get makes up for this in what it returns.
     */
    private void inactivate(long userId, String formId, long schemaId) {
        QFilter userIdFilter = new QFilter(USER_ID, QCP.equals, userId);
        QFilter formIdFilter = new QFilter(FORM_ID, QCP.equals, formId);
        QFilter schemaIdFilter = new QFilter(SCHEMA_ID, QCP.equals, schemaId);
        QFilter[] filters = {userIdFilter, formIdFilter, schemaIdFilter};
        DynamicObject userSchemaMiddle = BusinessDataServiceHelper.loadSingle(
                "bos_nocode_userschema", SCHEMA_ID_ACTIVE_INDEX, filters);
        userSchemaMiddle.set(ACTIVE, false);
        SaveServiceHelper.update(userSchemaMiddle);
    }

    @Override
    @NotNull
    public Map<String, Object> getActiveSchema(long userId, String formId) {
        // Goes through get, so this call can create a default view and start cache warming as side
        // effects. Because get marks a row active whenever there is at least one row, the
        // exception is raised only when get returns no rows.
        List<Map<String, Object>> allSchemas = get(userId, formId);
        return allSchemas.stream().filter(e -> (boolean) e.get(ACTIVE)).findFirst()
                .orElseThrow(() -> new RestApiException("没有激活的视图"));
    }

    @Override
    public long getActiveSchemaId(long userId, String formId) {
        // The map's id value is a Long, unboxed here by the cast.
        return (long) getActiveSchema(userId, formId).get(ID);
    }

    @Override
    public int count(long userId, String formId) {
        QFilter userIdFilter = new QFilter(USER_ID, QCP.equals, userId);
        QFilter formIdFilter = new QFilter(FORM_ID, QCP.equals, formId);
        QFilter[] filters = {userIdFilter, formIdFilter};
        // Counts link rows, not view records; delete uses the result to keep each user with at
        // least one view for the form.
        return  ORM.create().count("ListSchemaServiceImpl.count","bos_nocode_userschema", filters);
    }
}
