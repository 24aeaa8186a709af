/*
 * Deletes a form's metadata together with its dev-portal unit relation row and, when an app id is
 * given, the app menu entry that opens it, all inside one required transaction that is rolled back
 * on any runtime exception. Rules tied to the form are then deleted outside that transaction, and
 * their failures are only logged. Last, if the deleted form was a type "2" page, the runtime
 * metadata of its master form is cleared and rebuilt.
 */
package kd.bos.nocode.restapi.service.sys.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.utils.RuleServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class FormServiceHelper {

    private final static Log log = LogFactory.getLog(FormServiceHelper.class);
    private static final String PROP_ID = "id";
    private static final String MESSAGE = "message";
    private static final String KEY_SUCCESS = "success";

    private FormServiceHelper() {

    }

    /**
     * 删除单据跟动态表单
     * @param formId
     */
    public static void deleteForm(String appid, String formId) {
        // Read before the delete so that masterid and type are still at hand for the rebuild step
        // at the end.
        DynamicObject pageObject = BusinessDataServiceHelper.loadSingleFromCache(formId,
            "bos_formmeta", "masterid,type");
        QFilter f1 = new QFilter("form", "=", formId);
        QFilter[] filters = {f1};
        DynamicObject dyc = QueryServiceHelper.queryOne("bos_devportal_unitrelform", PROP_ID, filters);
        // The relation delete, metadata delete and menu save below share this transaction, so they
        // commit or roll back together.
        TXHandle handle = TX.required();
        try {
            if (dyc != null) {
                String pkId = dyc.getString(PROP_ID);
                String[] pkIds = {pkId};
                MainEntityType met = EntityMetadataCache.getDataEntityType("bos_devportal_unitrelform");
                DeleteServiceHelper.delete(met, pkIds);
            }
            Map<String, Object> delResult =  MetadataDao.delFormMetadata(formId);

            // If the result has no success entry, nothing more is done here: no menu change and no
            // exception.
            if (delResult.get(KEY_SUCCESS) != null) {
                if (!(Boolean) delResult.get(KEY_SUCCESS)) {
                    String returnInfo = delResult.get(MESSAGE) != null ? (String) delResult.get(MESSAGE) : "元数据有依赖，删除失败";
                    throw new RestApiException(returnInfo);
                } else {
                    if (StringUtil.isNotEmpty(appid)) {
                        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appid);
                        // Only the first menu whose form id matches, ignoring case, is removed.
                        // The break right after the remove stops iteration over the list it just
                        // changed.
                        for (AppMenuElement appMenu : appMetadata.getAppMenus()) {
                            if (formId.equalsIgnoreCase(appMenu.getFormId())) {
                                appMetadata.getAppMenus().remove(appMenu);
                                Map<String, Object> saveResult  = AppMetaServiceHelper.save(appMetadata);
                                // An empty save result is treated as success.
                                if (saveResult.size() > 0 && !Boolean.parseBoolean(saveResult.get("success").toString())) {
                                    throw new RestApiException(saveResult.get(MESSAGE).toString());
                                }
                                break;
                            }
                        }
                    }
                }
            }

        } catch (RuntimeException e) {
            log.warn(e);
            // The rollback is marked before rethrowing, and the finally block still closes the
            // handle.
            handle.markRollback();
            throw e;
        } finally {
            handle.close();
        }

        // notSupported runs rule deletion outside the transaction, so a failure here cannot undo
        // the committed form deletion.
        try (TXHandle ignore = TX.notSupported()) {
            RuleServiceHelper.delRules(new String[] { formId });
        } catch (Exception e) {
            log.warn(e);
        }

        List<String> formIdList = new ArrayList<>();
        // type值为2 就需要有 masterid 和 type来进行主页面的重建
        if (pageObject != null && "2".equals(pageObject.getString("type"))) {
            // formId now holds the master form's id and no longer the deleted one.
            formId = pageObject.getString("masterid");
            formIdList.add(formId);
            // 清除主元数据的子运行时
            MetadataDao.clearSubRuntimeMeta(formIdList);
            // 重建主元数据和子运行时
            MetadataDao.rebuildRuntimeMetaById(formId);
        }
    }

}
