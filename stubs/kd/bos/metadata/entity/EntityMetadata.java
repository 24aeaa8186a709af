// Stand-in for the platform's kd.bos.metadata.entity.EntityMetadata: designer metadata of an entity (a flat item list: the
// root entity, its fields and entries, linked by parent id) and the runtime metadata built from it.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ObjectTypeRef;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.property.FieldProp;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.PermissionMeta;
import kd.bos.metadata.PublishAppMeta;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.exception.ErrorInfo;

public class EntityMetadata extends AbstractMetadata {

    private List<EntityItem<?>> items = new ArrayList<>();
    private String dbRouteKey = "sys";
    private String oldKey;
    private String originAppNumber;

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public void setItems(List<EntityItem<?>> items) {
        this.items = items;
    }

    @JSONField(name = "dbRouteKey")
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    @JSONField(name = "dbRouteKey")
    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @JSONField(serialize = false)
    public String getOldKey() {
        return oldKey;
    }

    public void setOldKey(String oldKey) {
        this.oldKey = oldKey;
    }

    public String getOriginAppNumber() {
        return originAppNumber;
    }

    public void setOriginAppNumber(String originAppNumber) {
        this.originAppNumber = originAppNumber;
    }

    /** Puts each item under its parent entity. */
    public void createIndex() {
        for (EntityItem<?> item : items) {
            if (item instanceof Entity) {
                ((Entity<?, ?>) item).getItems().clear();
            }
        }
        for (EntityItem<?> item : items) {
            EntityItem<?> parent = item.getParentId() == null ? null : getItemById(item.getParentId());
            if (parent instanceof Entity && parent != item) {
                ((Entity<?, ?>) parent).getItems().add(item);
            }
        }
    }

    @JSONField(serialize = false)
    @SuppressWarnings("rawtypes")
    public MainEntity getRootEntity() {
        createIndex();
        return items.isEmpty() ? null : (MainEntity) items.get(0);
    }

    /** The root entity and its entries. */
    @JSONField(serialize = false)
    public List<Entity<?, ?>> getEntitys() {
        createIndex();
        List<Entity<?, ?>> list = new ArrayList<>();
        for (EntityItem<?> item : items) {
            if (item instanceof Entity) {
                list.add((Entity<?, ?>) item);
            }
        }
        return list;
    }

    public EntityItem<?> getItemById(String id) {
        return items.stream().filter(i -> id != null && id.equals(i.getId())).findFirst().orElse(null);
    }

    public Field<?> getFieldById(String id) {
        EntityItem<?> item = getItemById(id);
        return item instanceof Field ? (Field<?>) item : null;
    }

    /** An entry (or other entity) by id, or null. */
    public Entity<?, ?> getEntryById(String id) {
        EntityItem<?> item = getItemById(id);
        return item instanceof Entity ? (Entity<?, ?>) item : null;
    }

    /** Errors the services found in the metadata. */
    private final List<ErrorInfo> addedErrors = new ArrayList<>();

    public void addError(ErrorInfo error) {
        addedErrors.add(error);
    }

    @JSONField(serialize = false)
    public List<ErrorInfo> getBuildErrors() {
        List<ErrorInfo> errors = new ArrayList<>(addedErrors);
        for (Entity<?, ?> entity : getEntitys()) {
            for (EntityItem<?> item : entity.getItems()) {
                if (item instanceof Field && (((Field<?>) item).getFieldName() == null || ((Field<?>) item).getFieldName().isEmpty())) {
                    errors.add(new ErrorInfo(item.getKey(), 2, "字段没有数据库列名: " + item.getKey()));
                }
            }
        }
        return errors;
    }

    /** The runtime entity type: {table, bill, pk, name, fields {key: runtime property}, entries {key: {...}}}. */
    public List<RuntimeEntityMeta> buildRuntimeMetadata(String version) {
        MainEntity<?> root = getRootEntity();
        JSONObject def = runtimeDefinition(root);
        def.put("bill", root instanceof BillEntity);
        if (root instanceof BillEntity) {
            def.put("billNo", ((BillEntity<?>) root).getBillNo());
            def.put("billStatus", ((BillEntity<?>) root).getBillStatus());
        }
        if (root.getPkType() == 0) {
            def.put("pk", "text");
        }
        RuntimeEntityMeta meta = new RuntimeEntityMeta();
        meta.setId(getId());
        meta.setNumber(getKey());
        meta.setType(RuntimeMetaType.Entity.getValue());
        meta.setVersion(version);
        meta.setData(def.toJSONString());
        List<RuntimeEntityMeta> list = new ArrayList<>();
        list.add(meta);
        return list;
    }

    private JSONObject runtimeDefinition(Entity<?, ?> entity) {
        JSONObject def = new JSONObject(true);
        def.put("table", entity.getTableName());
        def.put("name", entity.getName());
        JSONObject fields = new JSONObject(true);
        JSONObject entries = new JSONObject(true);
        for (EntityItem<?> item : entity.getItems()) {
            Object created = item instanceof Field ? ((Field<?>) item).createDynamicProperty()
                    : item instanceof EntryEntity ? ((EntryEntity<?>) item).createDynamicProperty() : null;
            if (created instanceof DynamicProperty) {
                DynamicProperty prop = (DynamicProperty) created;
                prop.setName(item.getKey());
                if (item instanceof Field) {
                    prop.setAlias(((Field<?>) item).getFieldName());
                }
                if (item instanceof Field && prop instanceof FieldProp) {
                    Field<?> field = (Field<?>) item;
                    if (field.getDefValue() != null) {
                        ((FieldProp) prop).setDefValue(field.getDefValue());
                    }
                    if (field.isMustInput()) {
                        ((FieldProp) prop).setMustInput(true);
                    }
                }
                prop.setDisplayName(item.getName());
                fields.put(item.getKey(), JSON.parseObject(MetadataSerializer.serialize(prop), Feature.DisableSpecialKeyDetect));
            } else if (item instanceof EntryEntity) {
                entries.put(item.getKey(), runtimeDefinition((Entity<?, ?>) item));
            }
        }
        def.put("fields", fields);
        def.put("entries", entries);
        return def;
    }

    public List<PermissionMeta> buildPermissionMetas() {
        return new ArrayList<>();
    }

    public List<ObjectTypeRef> buildObjectTypeRefs() {
        return new ArrayList<>();
    }

    public List<PublishAppMeta> buildPublishAppMetas() {
        return new ArrayList<>();
    }
}
