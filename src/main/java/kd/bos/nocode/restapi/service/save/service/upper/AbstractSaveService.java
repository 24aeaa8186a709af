/*
 * Base class for REST-API save services: it turns a list of incoming field maps into entity data
 * on one hidden web-API view and saves the data as a single batch. Call initialize first, which
 * stores the form id and builds the view; then call preExecute, which tags every map with its list
 * position; a subclass's execute then typically sorts maps with classifyByKey and passes them to
 * executeSave. executeSave runs resolve for each map, and resolve hands the subclass a supplier
 * that performs format conversion, import events and property assignment. The entities that
 * converted are saved in one operation, and success ids, bill numbers and errors are mapped back
 * to per-row results keyed by primary-key string. The view, data converter, blank-entity template,
 * permission result and dataConvertOrder are built once and shared by all rows of an instance.
 */
package kd.bos.nocode.restapi.service.save.service.upper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.operate.webapi.EntyRowMatchStyle;
import kd.bos.form.operate.webapi.OperateDataConverter;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveRowErrorData;
import kd.bos.nocode.restapi.cache.RestApiServiceLocalCache;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.DataUtil;
import kd.bos.nocode.restapi.service.save.service.convert.FormatConverter;
import kd.bos.nocode.restapi.service.util.NoCodeOperationServiceHelper;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 保存单据抽象类
 *
 */
public abstract class AbstractSaveService {
    /**
     * Used only by queryId for debug traces of the id lookup.
     */
    private final static Log log = LogFactory.getLog(AbstractSaveService.class);

    /**
     * Key that preExecute writes into each source map; executeSave and handleException read it
     * back with parseInt, so a map that never went through preExecute fails there.
     */
    private final String INDEX = "_index_";

    /**
     * Model context flag telling the model it is being driven by the web API; getBlankDataEntity
     * drops it during a fresh init and sets it again afterwards.
     */
    private final String MODEL_INIT_BY_WEBAPI = "MODEL_INIT_BY_WEBAPI";

    /**
     * 入参
     */
    protected RestApiSaveParam param;
    /**
     * 可选参数
     */
    public Map<String, Object> getUserOptions() {
        // Returns the field itself rather than a copy, so callers edit the service's own map.
        return userOptions;
    }

    /**
     * 可选参数
     */
    private Map<String, Object> options = new HashMap<>();
    /**
     * Filled only by callers through getUserOptions; the import events and option readers below
     * use options instead.
     */
    private Map<String, Object> userOptions = new HashMap<>();

    /**
     * 业务视图
     * 该view是隐藏的虚拟view, 用于实现WEBAPI的各种功能
     */
    private IFormView view;
    /**
     * 表单标识
     */
    private String formId;
    /**
     * 数据空实体
     */
    private DynamicObject blankDataEntity;
    /**
     * OperateDataConverter, 用于将外部数据转换为实体数据
     */
    private OperateDataConverter dataConverter;

    /**
     * 用户权限对象
     */
    private HasPermDimObjResult hasPermOrgResult;

    /**
     * 初始化
     *
     * @param param 入参
     */
    public void initialize(RestApiSaveParam param) {
        // formId must be assigned before getView, because createShowParameter reads it to build
        // the view.
        this.formId = param.getFormId();
        this.param = param;
        //初始化视图
        getView();
    }

    /**
     * Numbers the maps in list order, so three maps get 0, 1 and 2; the caller's maps are changed
     * in place, and this must run before executeSave.
     */
    public void preExecute() {
        //初始化_index_
        int i = 0;
        for (Map<String, Object> objectMap : param.getDataList()) {
            objectMap.put(INDEX, i++);
        }
    }

    /**
     * 执行
     *
     * @return 返回{@link RestApiSaveResult}
     */
    abstract public RestApiSaveResult execute();

    /**
     * 业务视图
     * 该view是隐藏的虚拟view, 用于实现WEBAPI的各种功能
     *
     * @return
     */
    protected IFormView getView() {
        // The view is created once and reused, so every row of every executeSave call is converted
        // on the same model.
        if (view == null) {
            createView();
        }
        return view;
    }

    /**
     * 创建视图
     */
    private void createView() {
        FormShowParameter parameter = createShowParameter();
        // The same parameter object both creates the web-API view and initializes it.
        view = parameter.createViewForWebApi();
        view.initialize(parameter);
    }

    /**
     * 创建视图展现参数
     *
     * @return
     */
    private FormShowParameter createShowParameter() {
        // The only key passed is formId; the capacity of 10 is just an initial size.
        Map<String, Object> mapParam = new HashMap<String, Object>(10);
        mapParam.put("formId", formId);
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(mapParam);
        return parameter;
    }

    /**
     * 获取空实体对象, 用于覆盖表单的默认值
     *
     * @param model 业务实体模型
     * @return 数据实体
     */
    protected Object getBlankDataEntity(IDataModel model) {
        //先从缓存中去取
        if (blankDataEntity == null) {
            // The cached template is keyed by entity name, current org id as a string, and current
            // user id, so each user and org gets its own default values.
            blankDataEntity = RestApiServiceLocalCache.getBlankDataEntity(model.getDataEntityType().getName(),
                    String.valueOf(RequestContext.get().getOrgId()), RequestContext.get().getUserId());
        }
        //如果获取到了, 验证缓存数据与当前版本是否一致
        if (blankDataEntity != null && !StringUtils.equals(blankDataEntity.getDataEntityType().getVersion(), model.getDataEntityType().getVersion())) {
            // A template built for another metadata version is discarded and rebuilt below, so
            // defaults from stale metadata are not reused.
            blankDataEntity = null;
        }
        //如果获取到了,并且版本是一致的, 修复数据后返回
        if (blankDataEntity != null) {
            //将缓存实体的创建日期重置为当前时间
            IDataEntityType dt = blankDataEntity.getDataEntityType();
            // Only the first CreateDateProp found is reset to the current time, so a cached
            // template does not carry the time at which it was built.
            for (IDataEntityProperty property : dt.getProperties()) {
                if (property instanceof CreateDateProp) {
                    property.setValue(blankDataEntity, new java.util.Date());
                    break;
                }
            }
            // A cache hit returns here, before the context flag is restored and before the cache
            // is written, so those steps run only after a fresh build.
            return OrmUtils.clone(blankDataEntity, false, true);
        } else {
            // A fresh default entity is built between beginInit and endInit with the web-API flag
            // removed, and the result becomes the new template.
            model.removeContextVariable(MODEL_INIT_BY_WEBAPI);
            model.beginInit();
            model.createNewData();
            model.endInit();
            blankDataEntity = model.getDataEntity();
        }
        model.putContextVariable(MODEL_INIT_BY_WEBAPI, Boolean.TRUE);
        //重新设置缓存
        RestApiServiceLocalCache.putBlankDataEntity(model.getDataEntityType().getName(),
                String.valueOf(RequestContext.get().getOrgId()), RequestContext.get().getUserId(), blankDataEntity);
        // The caller gets a clone, which keeps the cached template from being changed by later
        // edits.
        return OrmUtils.clone(blankDataEntity, false, true);
    }

    /**
     * On the first call a converter is built from this entity's cached basedata PK and object maps
     * plus the permission result; on later calls the same converter is reset with beginNewBill so
     * it can handle the next row.
     */
    protected OperateDataConverter getDataConverter(IDataModel model) {
        if (dataConverter == null) {
            String entityNumber = model.getDataEntityType().getName();
            //缓存置入到BasedataItem中
            Map<BasedataItem, Object> cacheBasePKs = RestApiServiceLocalCache.getBasePKs(entityNumber);
            //缓存<基础资料编号,<基础资料ID,基础资料DY>> 供属性赋值重用
            Map<String, Map<Object, DynamicObject>> cacheBaseObjs = RestApiServiceLocalCache.getBaseOBJs(entityNumber);
            dataConverter = new OperateDataConverter(model, cacheBasePKs, cacheBaseObjs);
            dataConverter.setHasPermResult(this.getHasPermOrgResult());
        }
        //重新设置本单
        else {
            //重置转换状态
            dataConverter.beginNewBill(3);
        }

        return dataConverter;
    }

    /**
     * Loaded lazily once per instance for the current user and formId; parseLong throws if the
     * context user id is not numeric.
     */
    public HasPermDimObjResult getHasPermOrgResult() {
        if (hasPermOrgResult == null) {
            PermissionService permService = ServiceFactory.getService(PermissionService.class);
            hasPermOrgResult = permService.getHasPermDimObjs(Long.parseLong(RequestContext.get().getUserId()), "", formId, "47150e89000000ac");
        }
        return hasPermOrgResult;
    }

    /**
     * resolve passes a supplier whose get() converts sourceData into the model's entity and
     * returns an OperationResult; when that result fails, its message is a JSON map from row index
     * to messages, the same shape handleException can unpack from a KDBizException.
     */
    protected abstract void prepareDataEntity(IDataModel model, Map<String, Object> sourceData, boolean insert, Supplier<OperationResult> supplier);

    /**
     * Shared list: it is handed to the init-import event, where handlers can fill it, and then
     * given to the converter for every row.
     */
    private List<String> dataConvertOrder = new ArrayList<String>();

    /**
     * Converts each map in order, collects the entities that converted, runs one save operation on
     * them, and returns one result per row whose primary-key string is non-empty.
     */
    protected List<RestApiSaveItemData> executeSave(List<Map<String, Object>> sourceDatas, boolean isInsert) {
        List<DynamicObject> billObjs = new ArrayList<>();
        IDataModel model = getView().getModel();
        // The flag is set before any event fires, so handlers and conversion see a web-API-driven
        // model.
        model.putContextVariable(MODEL_INIT_BY_WEBAPI, Boolean.TRUE);

        ModelEventProxy eventProxy = (ModelEventProxy) model.getService(ModelEventProxy.class);
        if (eventProxy != null) {
            // Fired once per batch with the whole list, before any row is converted.
            eventProxy.fireInitImportData(new InitImportDataEventArgs(model, sourceDatas, options, dataConvertOrder));
        }
        // Keyed by primary-key string; a later row with the same key replaces the earlier entry,
        // and since this is a HashMap the returned list is not in input order, so billIndex
        // carries each row's position.
        Map<String, RestApiSaveItemData> results = new HashMap<>(sourceDatas.size());
        // One convert result is shared by all rows: the success flag is reset at the start of each
        // row, while error infos build up in a map keyed by row index.
        SaveDataConvertResult convertResult = SaveDataConvertResult.of(System.currentTimeMillis());
        int len = sourceDatas.size();
        for (int i = 0; i < len; i++) {
            convertResult.setSuccess(true);
            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
            // A missing id gives "", and then a non-bill entity's result carries no id until
            // setBillNo fills it in.
            String pkValue = sourceDatas.get(i).getOrDefault("id", "").toString();
            //单据才设置ID
            if (model.getDataEntityType() instanceof BillEntityType) {
                apiSaveData.setId(pkValue);
            }
            resolve(model, sourceDatas.get(i), isInsert, convertResult);
            // Read again after resolve because handleSourceData may have written a generated id
            // into the map; when no id exists the default Object's toString is non-empty, so the
            // row is still recorded under a key that no success pk matches.
            pkValue = sourceDatas.get(i).getOrDefault("id", new Object()).toString();
            int index = Integer.parseInt(sourceDatas.get(i).get(INDEX).toString());
            // Only a map holding an empty-string id is left out of results, and therefore out of
            // the returned list.
            if (!pkValue.equals("")) {
                apiSaveData.setBillIndex(index);
                results.put(pkValue, apiSaveData);
            }

            if (convertResult.isSuccess()) {
                apiSaveData.setBillStatus(true);
                // getDataEntity(true) takes the entity just converted on the shared model so it
                // can join the batch.
                billObjs.add(model.getDataEntity(true));
            } else {
                apiSaveData.setBillStatus(false);
                // Looks up the error that handleException stored for this row's index.
                apiSaveData.getErrors().add(convertResult.getErrorInfos().get(index));
            }
        }
        convertResult.setEndTime(System.currentTimeMillis());

        // The save runs only when at least one row converted; otherwise every result keeps its
        // conversion status.
        if (!billObjs.isEmpty()) {
            OperationResult result = NoCodeOperationServiceHelper.executeOperate(
                    getOperationNumber(),
                    model.getDataEntityType().getName(),
                    billObjs.toArray(new DynamicObject[billObjs.size()]),
                    getOperateOption());
            // Every status is cleared first, so only pk ids reported as successful by setBillNo
            // end up true, including for rows that converted but failed to save.
            for (Map.Entry<String, RestApiSaveItemData> entry : results.entrySet()) {
                entry.getValue().setBillStatus(false);
            }
            setBillNo(model, results, result);
            // Each error is cast to OperateErrorInfo and attached to the row with the same pk
            // string; errors without a pk, or with a pk not in results, are dropped.
            for (IOperateInfo operateInfo : result.getAllErrorOrValidateInfo()) {
                OperateErrorInfo operateErrorInfo = (OperateErrorInfo) operateInfo;
                RestApiSaveRowErrorData saveErrorData = new RestApiSaveRowErrorData();
                saveErrorData.setEntityKey(operateErrorInfo.getEntityKey());
                saveErrorData.getRowMsg().add(operateErrorInfo.getMessage());
                Object errorPk = operateErrorInfo.getPkValue();
                RestApiSaveItemData errorItem = errorPk == null ? null : results.get(errorPk.toString());
                if (errorItem != null) {
                    errorItem.getErrors().add(saveErrorData);
                }
            }
        }

        // Values come out in HashMap iteration order, not source order.
        return results
                .entrySet()
                .stream()
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    /**
     * Splits the key at its first dot: for "org.number" and a value {"org":{"number":"A"}} it
     * returns "A"; when the first segment is not a map it returns "", and a key with no dot makes
     * substring throw.
     */
    private Object getSourceBaseDataValue(Map value, String key) {

        String basefieldKey = key.substring(0, key.indexOf('.'));
        String basefieldRefKey = key.substring(key.indexOf('.') + 1);
        if (value.get(basefieldKey) instanceof Map) {
            Object baseRefValue = ((Map) value.get(basefieldKey)).get(basefieldRefKey);
            if (baseRefValue instanceof Map) {
                // A map found under the remainder key is searched again with that same remainder
                // key.
                return getSourceBaseDataValue((Map) baseRefValue, basefieldRefKey);
            } else {
                return baseRefValue;
            }

        }


        return "";
    }

    /**
     * Supplies the options used by the batch operation in executeSave.
     */
    protected abstract OperateOption getOperateOption();

    /**
     * Marks every successful pk as saved and sets its id; for bills with a bill-number field it
     * also reads each saved bill number from the database.
     */
    private void setBillNo(IDataModel model, Map<String, RestApiSaveItemData> results, OperationResult result) {
        String billNo = model.getDataEntityType() instanceof BillEntityType ? ((BillEntityType) model.getDataEntityType()).getBillNo() : null;
        if (StringUtils.isNotEmpty(billNo)) {
            // Selects the pk together with the bill-number field, for example "id,billno".
            String selectFields = "id".concat(",").concat(billNo);
            DynamicObjectCollection returnFields = QueryServiceHelper.query(formId,
                    selectFields,
                    new QFilter[]{new QFilter("id", "in", result.getSuccessPkIds())});
            result.getSuccessPkIds().forEach(successPkId -> {
                String sPkId = successPkId.toString();
                RestApiSaveItemData apiSaveData = results.get(sPkId);
                if (apiSaveData != null) {
                    apiSaveData.setBillStatus(true);
                    // A linear scan per pk; the match needs the queried id to equal the success pk
                    // value with the same type, otherwise the number and id stay unset.
                    Optional<DynamicObject> first = returnFields.stream().filter(item -> item.get("id").equals(successPkId)).findFirst();
                    first.ifPresent(item -> {
                        apiSaveData.setNumber(item.getString(billNo));
                        apiSaveData.setId(sPkId);
                    });

                }
            });
        } else {
            // Entities without a bill-number field only get their status and id.
            result.getSuccessPkIds().forEach(successPkId -> {
                String sPkId = successPkId.toString();
                Optional.ofNullable(results.get(sPkId)).ifPresent(apiSaveData -> {
                    apiSaveData.setBillStatus(true);
                    apiSaveData.setId(sPkId);
                });
            });
        }

    }

    /**
     * Runs the subclass's preparation with the conversion supplier; a KDBizException thrown during
     * it is recorded against this row instead of stopping the batch.
     */
    private void resolve(IDataModel model, Map<String, Object> sourceData, boolean insert, SaveDataConvertResult result) {
        try {
            prepareDataEntity(model, sourceData, insert, () -> {
                // Format conversion changes sourceData in place; any errors it reports are
                // returned under index 0, and the rest of conversion is skipped.
                FormatConverter formatConverter = new FormatConverter();
                formatConverter.replaceParamData(sourceData, model.getDataEntityType().getName());
                List<String> errorInfos = formatConverter.geterrorInfos();

                if (CollectionUtils.isNotEmpty(errorInfos)) {
                    Map<Integer, List<String>> formatErrorMap = new HashMap<>();
                    formatErrorMap.put(0, errorInfos);
                    return buildInitResult(formatErrorMap);
                }

                OperateDataConverter convert = this.getDataConverter(model);
                PKFieldProp pkProp = (PKFieldProp) model.getDataEntityType().getPrimaryKey();
                Object pkValue = model.getDataEntity().getPkValue();
                // When the comparator reports the current pk value as empty, the entity is treated
                // as new, modify is switched off and an id is generated; otherwise the converter
                // works in modify mode.
                if (!pkProp.getValueComparator().compareValue(pkValue)) {
                    convert.setModify(true);
                } else {
                    convert.setModify(false);
                    //如果主键ID是空的,则在这里赋值
                    handleSourceData(model, sourceData, pkProp);
                }

                // 设置数据转换顺序
                convert.setDataConvertOrder(dataConvertOrder);

                // 设置不重新加载模型
                model.putContextVariable("IGNORE_RELOADDATAMODEL", Boolean.TRUE);
                // 存储操作结果
                Map<Integer, List<String>> contextErrorMap = convert.getContextErrorInfo();
                // Starts from the options value, and the before-import handler can only narrow it
                // further.
                boolean fireAfterImportData = isFireAfterImportData();
                // 触发导入前事件
                ModelEventProxy eventProxy = convert.getModelEventProxy();
                if (eventProxy != null) {
                    // Handlers receive the row data, the converter's basedata PKs and the shared
                    // options map.
                    BeforeImportDataEventArgs eventArgs = new BeforeImportDataEventArgs(model, sourceData, convert.getBasePKs(), options);
                    eventProxy.fireBeforeImportData(eventArgs);

                    //设置是否允许重复导入
                    convert.setCheckImportable(eventArgs.isCheckImportable());

                    // After-import runs only when both the options and the handler allow it.
                    fireAfterImportData = fireAfterImportData && eventArgs.isFireAfterImportData();

                    // 如果被取消, 则取消导入本单
                    if (eventArgs.isCancel()) {
                        // A cancelled row returns a failed result carrying the handler's messages,
                        // or a default message when it gave none.
                        mergeCancelMessages(eventArgs.getCancelMessages(), contextErrorMap);
                        return buildInitResult(contextErrorMap);
                    }
                }

                // 按主键匹配分录行
                convert.setEntyRowMatchStyle(EntyRowMatchStyle.PrimaryKey);

                // 过滤并缓存基础资料的主键
                convert.filterBasedatas(sourceData,model.getDataEntity(),0);
                // Basedata values are filtered and their PK ids cached before property assignment,
                // which relies on those lookups.
                convert.cacheBasedataPKIds();
                // 属性赋值
                convert.convertComplexProperty(sourceData, model.getDataEntity(), 0);

                // 执行导入后事件
                boolean errorOccurred = sourceData.get("_ERROR_DATA_") != null;

                //如果数据出错跳过后续流程
                if (!errorOccurred && eventProxy != null && fireAfterImportData) {
                    // Skipped when the converter has marked the row with _ERROR_DATA_, so handlers
                    // never see partly converted data.
                    ImportDataEventArgs eventArgs = new ImportDataEventArgs(model, sourceData, convert.getBasePKs(), options);
                    eventProxy.fireAfterImportData(eventArgs);
                    if (eventArgs.isCancel()) {
                        mergeCancelMessages(eventArgs.getCancelMessages(), contextErrorMap);
                        return buildInitResult(contextErrorMap);
                    }
                }
                //清除没有数据的行
                model.clearNoDataRow();
                // 清除缓存的不需要重新加载模型的标记
                model.removeContextVariable("IGNORE_RELOADDATAMODEL");
                // 构建初始化结果
                OperationResult initResult = buildInitResult(contextErrorMap);
                // A data error fails the row even if no context messages were recorded.
                if (errorOccurred) {
                    initResult.setSuccess(false);
                }
                return initResult;
            });
        } catch (KDBizException e) {
            // Only KDBizException is caught; any other exception leaves executeSave and aborts the
            // whole batch.
            handleException(
                    model,
                    sourceData,
                    result, e);
        }
    }

    /**
     * Marks the shared result failed and stores one error entry for this row's index; a JSON
     * message such as {"0":["a","b"]} becomes row messages "a" and "b", and any other text becomes
     * a single message.
     */
    private void handleException(IDataModel model, Map<String, Object> sourceData, SaveDataConvertResult result, KDBizException e) {
        result.setSuccess(false);
        RestApiSaveRowErrorData ed = new RestApiSaveRowErrorData();
        ed.setEntityKey(model.getDataEntityType().getName());
        String eMessage = e.getMessage();

        if (JSON.isValid(e.getMessage())) {
            Map<Integer, List<String>> errorMap = JSON.parseObject(eMessage, Map.class);
            for (Map.Entry<Integer, List<String>> listEntry : errorMap.entrySet()) {
                for (String s : listEntry.getValue()) {
                    ed.getRowMsg().add(s);
                }
            }
        } else {
            ed.getRowMsg().add(eMessage);
        }
        // The index comes from preExecute, so errors line up with the row's billIndex in
        // executeSave.
        int index = Integer.parseInt(sourceData.get(INDEX).toString());
        result.getErrorInfos().put(index, ed);

    }

    /**
     * Only when the source map has no id: a Long pk gets a global long id, a Varchar pk gets a
     * string id, and other pk types are left alone.
     */
    private void handleSourceData(IDataModel model, Map<String, Object> sourceData, PKFieldProp pkProp) {
        if (sourceData.get("id") == null) {
            if (pkProp instanceof LongProp) {
                model.getDataEntity().set(pkProp, Long.valueOf(DBServiceHelper.genGlobalLongId()));
                // The generated id is copied back into the source map under the pk's name, which
                // lets executeSave pick it up when that name is "id".
                sourceData.put(pkProp.getName(), model.getValue(pkProp.getName()));
            } else if (pkProp instanceof VarcharProp) {
                model.getDataEntity().set(pkProp, DBServiceHelper.genStringId());
                sourceData.put(pkProp.getName(), model.getValue(pkProp.getName()));
            }
        }

    }

    /**
     * 参数获取是否支持重新触发属性改变事件
     */
    protected boolean isFirePropChanged() {
        // Defaults to false; a blank value stays false, and any other value goes through
        // parseBoolean, so "TRUE" gives true and "yes" gives false.
        boolean firePropChanged = false;
        if (options != null) {
            Object paramValue = options.get("firePropChanged");
            if (paramValue != null) {
                if (StringUtils.isBlank(paramValue)) {
                    firePropChanged = false;
                } else {
                    firePropChanged = Boolean.parseBoolean(paramValue.toString());
                }
            }
        }
        return firePropChanged;
    }

    /**
     * 参数控制是否触发导入后事件
     *
     * @return
     */
    protected boolean isFireAfterImportData() {
        // Defaults to true; a blank value keeps it true, and otherwise parseBoolean decides, so
        // "false" and "abc" both give false.
        boolean fireAfterImportData = true;
        if (options != null) {
            Object paramValue = options.get("fireAfterImportData");
            fireAfterImportData = StringUtils.isBlank(paramValue) || Boolean.parseBoolean(paramValue.toString());
        }
        return fireAfterImportData;
    }

    /**
     * Appends each cancel message list to the list already stored under the same key, creating the
     * list when needed.
     */
    private void mergeCancelMessages(Map<Integer, List<String>> cancelMessages, Map<Integer, List<String>> contextErrorMap) {
        if (!cancelMessages.isEmpty()) {
            for (Map.Entry<Integer, List<String>> entry : cancelMessages.entrySet()) {
                List<String> errlist = contextErrorMap.get(entry.getKey());
                if (errlist == null) {
                    errlist = new ArrayList<String>();
                    contextErrorMap.put(entry.getKey(), errlist);
                }
                errlist.addAll(entry.getValue());
            }
        } else {
            // A cancellation without messages records one localized default message under index 0.
            contextErrorMap.put(0, Collections.singletonList(ResManager.loadKDString("插件取消导入本单", "AbstractSave_0", "bos-entity-business")));
        }
    }

    /**
     * 引擎保存接口参数, 可通过forcedSubmit指定操作, 默认save
     *
     * @return 操作编码
     */
    public String getOperationNumber() {
        // The forcedSubmit option picks the operation, for example "submit"; an empty value or no
        // value gives "save".
        if (options != null && options.get("forcedSubmit") != null) {
            String submit = options.get("forcedSubmit").toString();
            if (StringUtils.isEmpty(submit)) {
                return "save";
            } else {
                return submit;
            }
        }
        return "save";
    }

    /**
     * An empty map gives a fresh OperationResult with its default state; otherwise the result
     * fails and its message is the map as JSON, for example {0:["x"]} becomes {"0":["x"]}.
     */
    private OperationResult buildInitResult(Map<Integer, List<String>> contextErrorMap) {
        OperationResult initResult = new OperationResult();
        if (!contextErrorMap.isEmpty()) {
            initResult.setSuccess(false);
            initResult.setMessage(JSON.toJSONString(contextErrorMap));
        }
        return initResult;
    }

    /**
     * 是否hashstrategy控制策略
     *
     * @param dt
     * @return
     */
    protected boolean isHashCtrlStrategy(BillEntityType dt) {
        // True only when the type has both a createorg and a ctrlstrategy property.
        return dt.getProperty("createorg") != null && dt.getProperty("ctrlstrategy") != null;
    }

    /**
     * 获取单据状态的值
     *
     * @param dt
     * @param
     * @return
     */
    protected Object getStatusCaption(BillEntityType dt, String billStatusKey, BillStatus status) {
        // Looks for the combo item whose value equals the enum constant's name and returns that
        // item's caption; with no match it returns status.getValue(), and a property that is not a
        // BillStatusProp fails the cast.
        BillStatusProp statusProp = (BillStatusProp) dt.getProperty(billStatusKey);
        for (ValueMapItem item : statusProp.getComboItems()) {
            if (status.name().equals(item.getValue())) {
                return item.getName();
            }
        }
        return status.getValue();
    }

    /**
     * 根据主键将数据分为新增和更新两类
     *
     * @param param
     * @param insertList
     * @param updateList
     */
    protected void classifyByKey(RestApiSaveParam param, List<Map<String, Object>> insertList, List<Map<String, Object>> updateList) {

        // Metadata is read for the real bill entity behind the form; each map goes to updateList
        // when queryId finds its record in the database, and to insertList otherwise.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(NcEntityTypeUtil.getRealBillEntityNumber(param.getFormId()));
        for (Map<String, Object> dataMap : param.getDataList()) {
            //1.检查id是否存在
            Object id = queryId(entityType, dataMap);
            //2.根据id分类
            if (id == null) {
                insertList.add(dataMap);
            } else {
                // The id found in the database replaces the incoming id, so updates use the stored
                // pk type.
                dataMap.put("id", id);
                updateList.add(dataMap);
            }
        }
    }

    /**
     * 查询ID
     *
     * @param entityType 单据类型
     * @param dataMap    主数据
     * @return id 数据库ID
     */
    private Object queryId(MainEntityType entityType, Map<String, Object> dataMap) {
        // Any failure inside the try, including the null dereference when id is absent or casts to
        // null, lands in the catch, which removes id from the map and leaves pkValue null, so the
        // row is classified as an insert.
        DynamicProperty pkProperty = getProperty(entityType, "id");
        Object pkValue = null;
        Object pkId = null;
        try {
            Object sourceId = dataMap.get("id");
            log.debug("webapi_log_new sourceId:" + sourceId.toString());
            pkValue = castSingleValue(pkProperty, "id", sourceId);
            log.debug("webapi_log_new castSingleValue:" + pkValue.toString());
        } catch (Exception e) {
            log.debug("id:" + dataMap.remove("id") + "，类型非法，将通过候选键找目标单ID");
        }
        // The record must exist in the database; when found, its id is also stored under _pkid_ in
        // the map.
        if (pkValue != null) {
            QFilter filter = new QFilter("id", "=", pkValue);
            Object id = innerGetPk(entityType.getName(), new QFilter[]{filter}, Collections.singletonList("id"), dataMap);
            if (id != null) {
                dataMap.put("_pkid_", id);
                log.debug("webapi_log_new pkValue innerGetPk:" + id.toString());
                pkId = id;
            }
        }
        return pkId;
    }

    /**
     * Follows a dotted path through basedata references, so "org.number" resolves number on org's
     * referenced entity; a first segment that is not a BasedataProp throws RestApiException.
     */
    public static DynamicProperty getProperty(EntityType entityType, String field) {
        int index = field.indexOf('.');
        if (index < 0) {
            return entityType.getProperty(field);
        }
        DynamicProperty property = entityType.getProperty(field.substring(0, index));
        if (property instanceof BasedataProp) {
            String name = ((BasedataProp) property).getComplexType().getName();
            MainEntityType type = EntityMetadataCache.getDataEntityType(name);
            return getProperty(type, field.substring(index + 1));
        }
        throw new RestApiException("只支持引用类型属性过滤, 不支持" + entityType.getName() + "的属性" + property.getName() + "作为过滤条件");
    }

    /**
     * The instanceof checks run in order and the first match decides: multilingual maps give the
     * text for the current language, several typed properties go to DataUtil helpers, and anything
     * else is returned unchanged.
     */
    private static Object castSingleValue(DynamicProperty property, String field, Object oldValue) {
        Object s = null;
        try {
            if (oldValue == null) {
                return oldValue;
            }

            if (property instanceof MuliLangTextProp && oldValue instanceof Map) {
                return ((Map) oldValue).get(Lang.get().name());
            }
            if (property instanceof DateTimeProp) {
                return DataUtil.t(oldValue);
            }
            if (property instanceof LongProp) {
                return DataUtil.l(oldValue);
            }
            if (property instanceof IntegerProp) {
                return DataUtil.i(oldValue);
            }
            if (property instanceof BooleanProp) {
                return DataUtil.x(oldValue);
            }

            if (property instanceof VarcharProp) {
                // A null result here does not return; it falls through to the checks below.
                if ((s = DataUtil.s(oldValue)) != null) {
                    return s;
                }
            }
            if (property instanceof BasedataProp) {
                return ((BasedataProp) property).getRefIdProp() instanceof LongProp ? DataUtil.l(oldValue) : DataUtil.s(oldValue);
            }
            if (property instanceof TextProp) {
                return oldValue.toString();
            }
            return oldValue;
        } catch (Exception e) {
            // Any failure is wrapped in RestApiException; s is non-null in the message only when
            // the Varchar branch has already set it.
            throw new RestApiException("无法将属性" + field + "的值" + s + "转换为" + property.getClass() + "类型", e);
        }
    }

    //直接从数据库里面查询ID
    private static Object innerGetPk(String entity, QFilter[] filters, List<String> fields, Map<String, Object> data) {
        // The id is always selected along with the requested fields.
        Set<String> requires = new HashSet<>();
        requires.add("id");
        requires.addAll(fields);
        List<DynamicObject> ids = QueryServiceHelper.query(entity, String.join(",", requires), filters);
        // When number is the only key field and the data holds a number, matching is done by
        // number among the queried rows.
        if (fields.size() == 1 && fields.contains("number")) {
            String number = DataUtil.s(data.get("number"));
            if (number != null) {
                return findIdByNumber(entity, ids, number);
            }
        }
        if (ids.isEmpty()) {
            return null;
        }
        if (ids.size() == 1) {
            return ids.get(0).get("id");
        }
        //如果查询到了多个不同的id，一定是出错了
        return handleMultiIds(entity, fields, ids);
    }

    /**
     * When the queried rows give more than one distinct element the key is ambiguous and
     * DATA_DUPLICATE is thrown; otherwise the first row's id is returned.
     */
    private static Object handleMultiIds(String entity, List<String> fields, List<DynamicObject> ids) {
        Set<Object> set = new HashSet<>(ids);
        if (set.size() > 1) {
            throw new RestApiException(RestApiErrorCode.DATA_DUPLICATE, "实体 " + entity + "根据候选键" + String.join(",", fields) + "查询到多条记录");
        }

        return ids.get(0).get("id");
    }

    /**
     * Returns the id of the rows whose number matches, or null when none match; rows (1,"A") and
     * (1,"A") give 1, while (1,"A") and (2,"A") throw DATA_DUPLICATE.
     */
    private static Object findIdByNumber(String entity, List<DynamicObject> ids, String number) {
        Object id = null;
        for (DynamicObject obj : ids) {
            if (number.equals(DataUtil.s(obj.get("number")))) {
                if (id == null) {
                    id = obj.get("id");
                } else if (!id.equals(obj.get("id"))) {
                    throw new RestApiException(RestApiErrorCode.DATA_DUPLICATE, "实体 " + entity + "存在多条记录的编码是（" + number + "）");
                }
            }
        }
        return id;
    }

}
