// Stand-in for the platform's kd.bos.metadata.dao.MetadataDao: designer metadata of forms, kept in t_meta_formdesign
// (entity bos_formmeta): a form's app and its design as JSON {"items": [{"type": "<control class>", "key", "name", "index", …}]}.
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MetadataDao {

    private static final String FORM_META = "bos_formmeta";
    /** Where the classes of controls are found by their simple names: the platform's, then the no-code product's. */
    private static final String[] CONTROL_PACKAGES = {"kd.bos.metadata.form.", "kd.bos.nocode.ext.metadata.form.control."};

    private MetadataDao() {
    }

    public static String getAppIdByFormId(String formId) {
        DynamicObject row = formId == null ? null : BusinessDataServiceHelper.loadSingle(formId, FORM_META);
        return row == null ? null : row.getString("bizappid");
    }

    /** The form's design, or null where there is none. */
    public static Object readMeta(String id, MetaCategory category) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, FORM_META);
        if (row == null) {
            return null;
        }
        FormMetadata meta = new FormMetadata();
        meta.setId(id);
        JSONObject data = JSON.parseObject(row.getString("data"));
        JSONArray items = data == null ? null : data.getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            meta.getItems().add(item.toJavaObject(controlClass(item.getString("type"))));
        }
        return meta;
    }

    private static Class<? extends ControlAp> controlClass(String type) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return Class.forName(pkg + type).asSubclass(ControlAp.class);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        return ControlAp.class;
    }
}
