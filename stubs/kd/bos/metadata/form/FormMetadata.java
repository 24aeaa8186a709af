// Stand-in for the platform's kd.bos.metadata.form.FormMetadata: designer metadata of a form (a flat control list, the root
// control first), bound to its entity metadata, and the runtime metadata built from it.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.entity.RuntimeMetaType;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormConfig;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;

public class FormMetadata extends AbstractMetadata {

    private List<ControlAp<?>> items = new ArrayList<>();
    private String entityId;
    private String isvSign;
    private boolean runtime = true;
    private EntityMetadata entityMetadata;
    private String runtimeVersion;

    /** The control with this id (null where none). */
    public ControlAp<?> getItem(String id) {
        return items.stream().filter(c -> id != null && id.equals(c.getId())).findFirst().orElse(null);
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setItems(List<ControlAp<?>> items) {
        this.items = items;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getIsvSign() {
        return isvSign;
    }

    public void setIsvSign(String isvSign) {
        this.isvSign = isvSign;
    }

    /** Whether this is the whole metadata (not an extension's difference). */
    @JSONField(serialize = false, deserialize = false)
    public boolean isRuntime() {
        return runtime;
    }

    public void setRuntime(boolean runtime) {
        this.runtime = runtime;
    }

    @JSONField(serialize = false, deserialize = false)
    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    /** Puts each control under its parent. */
    public void createIndex() {
        for (ControlAp<?> item : items) {
            if (item instanceof FormAp) {
                ((FormAp<?>) item).getItems().clear();
            }
        }
        for (ControlAp<?> item : items) {
            for (ControlAp<?> parent : items) {
                if (parent instanceof FormAp && parent != item && parent.getId() != null && parent.getId().equals(item.getParentId())) {
                    ((FormAp<?>) parent).getItems().add(item);
                }
            }
        }
    }

    @JSONField(serialize = false)
    public FormAp<?> getRootAp() {
        createIndex();
        return items.isEmpty() ? null : (FormAp<?>) items.get(0);
    }

    /**
     * Always empty in this stub, so no build error is ever reported; the platform's metadata
     * reports the errors its build finds.
     */
    @JSONField(serialize = false)
    public List<ErrorInfo> getBuildErrors() {
        return new ArrayList<>();
    }

    public RuntimeFormMeta createRuntimeFormMeta() {
        RuntimeFormMeta meta = new RuntimeFormMeta();
        meta.setId(getId());
        meta.setNumber(getKey());
        meta.setVersion(runtimeVersion);
        return meta;
    }

    /** The form's config (caption, entity), as the runtime reads it. */
    public List<RuntimeFormMeta> buildRuntimeMetadata(String version) {
        // This stub builds only the _config piece, as one list entry; the platform's build also
        // produces the form's other runtime pieces, such as its rules.
        this.runtimeVersion = version;
        FormConfig config = new FormConfig();
        config.setEntityTypeId(entityMetadata == null ? getKey() : entityMetadata.getKey());
        config.setCaption(items.isEmpty() ? null : items.get(0).getName());
        RuntimeFormMeta meta = createRuntimeFormMeta();
        meta.setKey("_config");
        meta.setType(RuntimeMetaType.Config.getValue());
        meta.setData(ControlTypes.toJsonString(config));
        List<RuntimeFormMeta> list = new ArrayList<>();
        list.add(meta);
        return list;
    }

    /** The form's name: its root control's. */
    public void setName(kd.bos.dataentity.entity.LocaleString name) {
        if (getRootAp() != null) {
            getRootAp().setName(name);
        }
    }

    /**
     * The designer's content of the form and its bound entity: id, formmeta and entitymeta, each with its properties (first
     * letter upper case) and Items (elements so, with _Type_ their class's simple name).
     */
    public java.util.Map<String, Object> buildDesignMeta(String lang) {
        java.util.Map<String, Object> ret = new java.util.HashMap<>();
        ret.put("id", getId());
        ret.put("modelType", getModelType());
        ret.put("formmeta", designMap(this, getItems()));
        ret.put("entitymeta", designMap(entityMetadata, entityMetadata == null ? new ArrayList<>() : entityMetadata.getItems()));
        return ret;
    }

    private static java.util.Map<String, Object> designMap(Object meta, List<?> items) {
        java.util.Map<String, Object> map = upperKeys(meta == null ? new java.util.HashMap<>() : meta);
        map.remove("Items");
        List<java.util.Map<String, Object>> list = new ArrayList<>();
        for (Object item : items) {
            java.util.Map<String, Object> m = upperKeys(item);
            m.put("_Type_", item.getClass().getSimpleName());
            list.add(m);
        }
        map.put("Items", list);
        return map;
    }

    private static java.util.Map<String, Object> upperKeys(Object bean) {
        java.util.Map<String, Object> map = new java.util.HashMap<>();
        ((java.util.Map<String, Object>) com.alibaba.fastjson.JSON.toJSON(bean)).forEach((k, v) ->
                map.put(k.isEmpty() ? k : Character.toUpperCase(k.charAt(0)) + k.substring(1), v));
        return map;
    }
}
