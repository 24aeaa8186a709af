/*
 * Runs a named form operation remotely through the platform's OperationService and returns its
 * OperationResult. Each overload pair takes either loaded data entities or primary key ids. Every
 * path marks the option with the current intent-lock setting, dispatches invokeOperation to the
 * "bos" app, and deserializes the string reply into an OperationResult.
 */
package kd.bos.nocode.restapi.service.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.CoreMutexHelper;
import kd.bos.script.annotations.KSMethod;
import kd.bos.service.operation.OperationService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * 按钮操作帮助类
 */
public class NoCodeOperationServiceHelper {

    /**
     * Variable name under which setOperateOption stores CoreMutexHelper.isOpenIntentLocks() as
     * "true" or "false".
     */
    @SdkInternal
    public static final String IS_OPEN_INTENT_LOCKS = "isOpenIntentLocks";

    /**
     * 执行OperationService中的操作
     */
    @SdkInternal
    public static OperationResult executeOperate(String operationKey, String entityNumber,
                                                 DynamicObject[] dataEntities) {
        // Starts from a fresh OperateOption, so the intent-lock variable is the only one set.
        return executeOperate(operationKey, entityNumber, dataEntities, OperateOption.create());
    }

    /**
     * 执行OperationService中的操作
     */
    @KSMethod
    public static OperationResult executeOperate(String operationKey, String entityNumber,
                                                 DynamicObject[] dataEntities, OperateOption option) {
        option = setOperateOption(option);
        EntityMetadataCache.getDataEntityType(entityNumber);
        String appId = getAppId();
        // The arguments here are the operation key, the entities and the option, without the
        // entity number; the ids overload below also sends the entity number, so the two paths
        // pass different argument lists to invokeOperation.
        String resultStr = (String) DispatchServiceHelper.invokeBOSService(appId,
                OperationService.class.getSimpleName(), "invokeOperation", new Object[]{operationKey,
                        dataEntities, option});
        return (OperationResult) DataEntitySerializer.deSerializerFromString(resultStr,
                OrmUtils.getDataEntityType(OperationResult.class));
    }

    /**
     * 执行OperationService中的操作
     */
    @SdkInternal
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids) {
        return executeOperate(operationKey, entityNumber, ids, OperateOption.create());
    }


    /**
     * 执行OperationService中的操作
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
                                                 OperateOption option) {

        option = setOperateOption(option);
        EntityMetadataCache.getDataEntityType(entityNumber);
        String appId = getAppId();

        // Passes operationKey, entityNumber, ids and option in that order; the reply arrives as a
        // serialized string, hence the deserialization into OperationResult below.
        String resultStr = (String) DispatchServiceHelper.invokeBOSService(appId, OperationService.class
                        .getSimpleName(), "invokeOperation",
                new Object[]{operationKey, entityNumber, ids, option});
        return (OperationResult) DataEntitySerializer.deSerializerFromString(resultStr,
                OrmUtils.getDataEntityType(OperationResult.class));
    }

    /**
     * A null option is replaced by a new one; a given option is changed in place, overwriting any
     * earlier value of the intent-lock variable, and then returned.
     */
    private static OperateOption setOperateOption(OperateOption option) {

        if (option == null) {
            option = OperateOption.create();
        }
        option.setVariableValue(IS_OPEN_INTENT_LOCKS, String.valueOf(CoreMutexHelper.isOpenIntentLocks()));
        return option;
    }

    /**
     * Always "bos", the app the operation service call is dispatched to.
     */
    private static String getAppId() {
        String appId = "bos";
        return appId;
    }


}
