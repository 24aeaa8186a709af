// Stand-in for the platform's kd.bos.designer.dao.DesignerData: the form designer's content (formmeta and entitymeta, each with
// Items whose properties start upper case and whose _Type_ is the element's class name) turned into metadata and saved.
package kd.bos.designer.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;

public class DesignerData {

    /** Packages the platform's element types live in. */
    private static final String[] PACKAGES = {"kd.bos.metadata.form.", "kd.bos.metadata.form.control.", "kd.bos.metadata.entity.",
            "kd.bos.metadata.entity.field.", "kd.bos.metadata.entity.businessfield."};

    /** A blank dynamic form: its root control, and its entity's main entity. */
    public Map<String, Object> createBlankModel(Map<String, Object> parameters) {
        FormAp<?> root = new FormAp<>();
        root.setId((String) parameters.get("id"));
        root.setKey((String) parameters.get("id"));
        root.setName(new LocaleString((String) parameters.get("name")));
        MainEntity<?> main = new MainEntity<>();
        main.setName(root.getName());
        return blankModel(parameters, root, main);
    }

    /** The blank content of a model: root control, root entity (or none). */
    protected Map<String, Object> blankModel(Map<String, Object> parameters, ControlAp<?> root, EntityItem<?> rootEntity) {
        String id = (String) parameters.get("id");
        FormMetadata form = new FormMetadata();
        form.setId(id);
        form.setKey(id);
        form.setModelType((String) parameters.get("modelType"));
        form.setBizappId((String) parameters.get("bizappid"));
        form.setEntityId(id);
        form.getItems().add(root);
        EntityMetadata entity = new EntityMetadata();
        entity.setId(id);
        entity.setKey(id);
        entity.setModelType(form.getModelType());
        entity.setBizappId(form.getBizappId());
        if (rootEntity != null) {
            rootEntity.setId(id);
            rootEntity.setKey(id);
            entity.getItems().add(rootEntity);
        }
        form.bindEntityMetadata(entity);
        return form.buildDesignMeta(LocaleString.CURRENT);
    }

    /** Saves the content: {success: true, id} or {success: false, errors: [ErrorInfo]}. */
    public Map<String, Object> save(Map<String, Object> content) {
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> formmeta = (Map<String, Object>) content.get("formmeta");
        FormMetadata form = (FormMetadata) convertTo(content, (String) formmeta.get("ModelType"));
        try {
            nameTables(form.getEntityMetadata());
            MetadataDao.save(form, form.getEntityMetadata());
            result.put("success", true);
            result.put("id", form.getId());
        } catch (RuntimeException e) {
            List<ErrorInfo> errors = new ArrayList<>();
            errors.add(new ErrorInfo(form.getId(), 2, e.getMessage()));
            result.put("success", false);
            result.put("errors", errors);
        }
        return result;
    }

    /** Entities saved without a table (a copied form) get one: t_nc_{key}, an entry {root table}_{key}. */
    private static void nameTables(kd.bos.metadata.entity.EntityMetadata entity) {
        kd.bos.metadata.entity.MainEntity<?> root = entity == null ? null : entity.getRootEntity();
        if (root == null) {
            return;
        }
        if (root.getTableName() == null || root.getTableName().isEmpty()) {
            root.setTableName("t_nc_" + root.getKey());
        }
        for (kd.bos.metadata.entity.Entity<?, ?> e : entity.getEntitys()) {
            if (e.getTableName() == null || e.getTableName().isEmpty()) {
                e.setTableName(root.getTableName() + "_" + e.getKey());
            }
        }
    }

    /** The form metadata (bound to its entity metadata) the content describes. */
    public AbstractMetadata convertTo(Map<String, Object> content, String modelType) {
        FormMetadata form = (FormMetadata) meta((Map<String, Object>) content.get("formmeta"), FormMetadata.class);
        EntityMetadata entity = (EntityMetadata) meta((Map<String, Object>) content.get("entitymeta"), EntityMetadata.class);
        for (Object item : items((Map<String, Object>) content.get("formmeta"))) {
            form.getItems().add((ControlAp<?>) item);
        }
        for (Object item : items((Map<String, Object>) content.get("entitymeta"))) {
            entity.getItems().add((EntityItem<?>) item);
        }
        if (modelType != null && form.getModelType() == null) {
            form.setModelType(modelType);
            entity.setModelType(modelType);
        }
        form.bindEntityMetadata(entity);
        return form;
    }

    private static AbstractMetadata meta(Map<String, Object> map, Class<? extends AbstractMetadata> type) {
        JSONObject copy = new JSONObject(new HashMap<>(map));
        copy.remove("Items");
        return JSON.toJavaObject(copy, type);
    }

    private List<Object> items(Map<String, Object> meta) {
        List<Object> ret = new ArrayList<>();
        List<Map<String, Object>> items = (List<Map<String, Object>>) meta.getOrDefault("Items", new ArrayList<>());
        for (Map<String, Object> item : items) {
            JSONObject copy = new JSONObject(new HashMap<>(item));
            String type = (String) copy.remove("_Type_");
            ret.add(JSON.toJavaObject(copy, elementClass(type)));
        }
        return ret;
    }

    /** The class of an element type (its simple name). */
    protected Class<?> elementClass(String type) {
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + type);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new IllegalArgumentException("unknown element type " + type);
    }
}
