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
}
