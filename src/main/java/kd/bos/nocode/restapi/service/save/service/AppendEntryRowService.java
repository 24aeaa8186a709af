/*
 * Appends entry rows to bills that already exist. Incoming records are classified, and only those
 * that map to existing bills are saved through the shared save path, each loaded with the
 * head-only context variable set. Before data conversion, each direct entry's row counter is moved
 * to the largest sequence already stored, so the new rows are numbered after the existing ones.
 */
package kd.bos.nocode.restapi.service.save.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.operate.webapi.OperateDataConverter;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.save.service.upper.AbstractSaveService;

/**
 * 描述：
 * 追加单据分录
 *
 */
public class AppendEntryRowService extends AbstractSaveService {

    @Override
    public RestApiSaveResult execute() {
        // 分类
        List<Map<String, Object>> insertList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        // classifyByKey fills both lists from the request, but only the update list is saved; the
        // insert side of the result is always an empty list.
        classifyByKey(param, insertList, updateList);
        // When no existing bill matched, the call fails with an exception instead of returning an
        // empty result.
        if (updateList.size() == 0) {
            throw new RestApiException("data not found");
        }
        List<RestApiSaveItemData> opResult = executeSave(updateList,false);
        return RestApiSaveResult.of(new ArrayList<>(), opResult);
    }


    @Override
    protected void prepareDataEntity(IDataModel model, Map<String, Object> sourceData, boolean insert, Supplier<OperationResult> initializer) {
        Object pkId = sourceData.get("id");
        // A record without an id leaves the model untouched. Init mode is entered only when
        // property-change events are off.
        if (null != pkId){
            if (!isFirePropChanged()) {
                model.beginInit();
            }
            model.putContextVariable("MODEL_INIT_LOADHEADONLY",Boolean.TRUE);
            ((IBillModel) model).load(pkId,initializer);
            if (!isFirePropChanged()) {
                model.endInit();
            }
        }
    }


    @Override
    protected OperateOption getOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        // The append flag travels in the operate option alongside the flags that suppress warnings
        // and interaction.
        option.setVariableValue("bos_save_appendentryrows", String.valueOf(true));
        return option;
    }

    @Override
    protected OperateDataConverter getDataConverter(IDataModel model) {
        DynamicObject obj = (DynamicObject) model.getDataEntity();
        for (Map.Entry<String, EntityType> entry : model.getDataEntityType().getAllEntities().entrySet()) {
            // Only direct entries are adjusted; sub-entry types are skipped.
            if (entry.getValue() instanceof EntryType && (!(entry.getValue() instanceof SubEntryType))){
                String entryName = entry.getKey();
                int startIndex = getDBCurrentMaxSeq(model,entryName);
                // Start index and row count are both set to the stored maximum. For an entry that
                // holds seq 1, 2 and 3 the maximum is 3, so both become 3.
                obj.getDataEntityState().setEntryStartRowIndex(entryName,startIndex);
                obj.getDataEntityState().setEntryRowCount(entryName,startIndex);
            }
        }
        return super.getDataConverter(model);
    }

    /**
     * 统计分录表当前子记录最大序号
     */
    private int getDBCurrentMaxSeq(IDataModel model, String entryKey){
        IDataEntityProperty property = model.getProperty(entryKey);
        String entryTableName = ((EntryProp) property).getItemType().getAlias();
        String dbRouteKey = model.getDataEntityType().getDBRouteKey();
        Object fid = model.getDataEntity().getPkValue();
        // The entry item type's alias is concatenated into the SQL as the table name, and the
        // bill's primary key is bound as FID, so the model must already hold the loaded bill.
        String queryCount = "select max(fseq) as seq from " + entryTableName + " where FID = ?";
        Integer count = DB.query(DBRoute.of(dbRouteKey), queryCount, new Object[]{fid}, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet resultSet) throws Exception {
                int maxSeq = 0;
                // max over no rows still returns one row holding SQL NULL, which getInt reads as
                // 0, so an empty entry table starts at 0.
                if (resultSet.next()){
                    maxSeq = resultSet.getInt(1);
                }
                return maxSeq;
            }
        });
        return count;
    }

}
