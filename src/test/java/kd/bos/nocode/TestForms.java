package kd.bos.nocode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.entity.NoCodeBillEntity;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.service.save.service.SaveService;

/** What the tests share: maps written inline, a no-code bill form's designer metadata as the designer saves it, bills saved as the REST save does. */
public final class TestForms {

    private TestForms() {
    }

    /**
     * Arguments alternate key then value, and keys must be Strings. An odd count throws
     * ArrayIndexOutOfBoundsException when the last key is read, and a repeated key keeps its last
     * value.
     */
    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** The form's designer metadata: its root control only. */
    public static FormMetadata form(String id, String key, String caption, String appId) {
        NoCodeBillFormAp ap = new NoCodeBillFormAp();
        ap.setId(id);
        ap.setKey(key);
        ap.setName(new LocaleString(caption));
        FormMetadata form = new FormMetadata();
        form.setId(id);
        form.setKey(key);
        form.setModelType("NoCodeModel");
        form.setBizappId(appId);
        // The form, its root control and its entity share one id, so pass the same id to entity().
        form.setEntityId(id);
        form.getItems().add(ap);
        return form;
    }

    /** The form's entity (same id), in table tk_<key>, with these fields on its bill. */
    public static EntityMetadata entity(String id, String key, String appId, EntityItem<?>... fields) {
        NoCodeBillEntity bill = new NoCodeBillEntity();
        bill.setId(id);
        bill.setKey(key);
        // The table is tk_ plus the key; for example, key ncform1a2b gives table tk_ncform1a2b,
        // which the tests look up by that name.
        bill.setTableName("tk_" + key);
        EntityMetadata entity = new EntityMetadata();
        entity.setId(id);
        entity.setKey(key);
        entity.setModelType("NoCodeModel");
        entity.setBizappId(appId);
        entity.getItems().add(bill);
        for (EntityItem<?> field : fields) {
            field.setParentId(id);
            entity.getItems().add(field);
        }
        return entity;
    }

    /** Bills (a JSON array) saved with the steps SaveRestApiServiceImpl takes. */
    public static RestApiSaveResult save(String formId, String dataJson) {
        RestApiSaveParam param = new RestApiSaveParam();
        param.setFormId(formId);
        List<Map<String, Object>> rows = new ArrayList<>();
        // The JSON must be an array of objects; a scalar or nested-array element fails the cast.
        JSON.parseArray(dataJson).forEach(row -> rows.add((JSONObject) row));
        param.setDataList(rows);
        SaveService service = new SaveService();
        // The steps run in the same order the REST save takes: initialize, then preExecute, then
        // execute.
        service.initialize(param);
        service.preExecute();
        return service.execute();
    }

    /** A design field: key, column f<key>, the key as caption, an id of its own. */
    public static <F extends Field<?>> F field(F field, String key) {
        // The nanoTime suffix gives each call a new id, so a field rebuilt with the same key on a
        // later save keeps its key and column but not its id.
        field.setId(key + "_" + System.nanoTime());
        field.setKey(key);
        // The column is f plus the key; for example, "title" gives ftitle.
        field.setFieldName("f" + key);
        field.setName(new LocaleString(key));
        return field;
    }
}
