// Stand-in for the platform's kd.bos.metadata.dao.MetadataDao: designer metadata kept in t_meta_formdesign (bos_formmeta) and
// t_meta_entitydesign (bos_entitymeta) as JSON (MetadataSerializer); saving calls the metadata DAO plug-in that the design
// services register for the model type, which builds and stores the runtime metadata (t_meta_formruntime, t_meta_entityruntime).
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ObjectTypeRef;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.PermissionMeta;
import kd.bos.metadata.PublishAppMeta;
import kd.bos.metadata.botp.EntityTableInfo;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.RuntimeEntityMeta;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.RuntimeFormMeta;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.design.DesignMetadataServiceImpl;

public class MetadataDao {

    /** The design services that register metadata DAO plug-ins (by service name). */
    private static final String[] DESIGN_SERVICES = {"NoCodeDesignMetadataService"};

    /** The platform's metadata tables. */
    static {
        // outside the caller's transaction: a rollback must not take the tables away
        try (kd.bos.db.tx.TXHandle ignore = kd.bos.db.tx.TX.notSupported()) {
            for (Class<?> type : new Class<?>[]{RuntimeFormMeta.class, RuntimeEntityMeta.class, EntityTableInfo.class, PermissionMeta.class,
                    PublishAppMeta.class, ObjectTypeRef.class}) {
                OrmUtils.getDataEntityType(type);
            }
            DB.execute(DBRoute.meta, "create table if not exists t_botp_tabledefine (fid varchar(36) primary key, fmainentitykey varchar(100),"
                    + " fentrykey varchar(100), ftablename varchar(100), ftableid bigint, fcreatetime timestamp, fcreateuserid bigint)");
        }
    }

    private MetadataDao() {
    }

    private static MainEntityType designType(MetaCategory category) {
        return EntityMetadataCache.getDataEntityType(category == MetaCategory.Form ? "bos_formmeta" : "bos_entitymeta");
    }

    private static DynamicObject loadDesign(MetaCategory category, QFilter filter) {
        DynamicObject[] rows = ORM.load(designType(category), new QFilter[]{filter}, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * Saves designer metadata (a form and its entity): the design rows, then the plug-in of the model type builds the runtime
     * metadata; throws the build errors.
     */
    public static void save(AbstractMetadata... metadatas) {
        FormMetadata formMeta = null;
        EntityMetadata entityMeta = null;
        for (AbstractMetadata meta : metadatas) {
            if (meta instanceof FormMetadata) {
                formMeta = (FormMetadata) meta;
            } else if (meta instanceof EntityMetadata) {
                entityMeta = (EntityMetadata) meta;
            }
        }
        if (formMeta != null && entityMeta != null) {
            formMeta.bindEntityMetadata(entityMeta);
        }
        IMetadataDaoPlugIn plugIn = plugIn(metadatas[0].getModelType());
        // the design tables are made outside the transaction
        designType(MetaCategory.Form);
        designType(MetaCategory.Entity);
        // design rows and runtime metadata commit together: nothing is kept when the build fails
        try (TXHandle tx = TX.required()) {
            try {
                for (AbstractMetadata meta : metadatas) {
                    DesignMeta designMeta = new DesignMeta();
                    designMeta.setId(meta.getId());
                    designMeta.setNumber(meta.getKey());
                    designMeta.setBizappId(meta.getBizappId());
                    designMeta.setModelType(meta.getModelType());
                    if (plugIn != null) {
                        plugIn.setDesignMeta(meta, designMeta);
                    }
                    writeDesign(meta, designMeta);
                }
                if (plugIn != null) {
                    plugIn.save(metadatas);
                    plugIn.saveRuntimeMeta(metadatas);
                    List<ErrorInfo> errors = plugIn.getBuildErrors(metadatas).stream().filter(e -> e.getLevel() == 2).collect(Collectors.toList());
                    if (!errors.isEmpty()) {
                        throw new KDBizException(errors.stream().map(ErrorInfo::getMessage).collect(Collectors.joining("; ")));
                    }
                } else if (entityMeta != null && entityMeta.getRootEntity() != null) {
                    // a model without a plug-in (a custom page): the runtime entity the platform builds itself
                    DB.execute(DBRoute.meta, "delete from t_meta_entityruntime where fid = ?", new Object[]{entityMeta.getId()});
                    kd.bos.data.BusinessDataWriter.save(OrmUtils.getDataEntityType(RuntimeEntityMeta.class),
                            entityMeta.buildRuntimeMetadata("1").toArray());
                    EntityMetadataCache.removeDataEntityTypeLocalCache(entityMeta.getKey());
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** Builds a form's runtime metadata again from its saved designer metadata. */
    public static void rebuildRuntimeMetaById(String formId) {
        FormMetadata formMeta = (FormMetadata) readMeta(formId, MetaCategory.Form);
        if (formMeta == null) {
            throw new KDBizException("表单不存在: " + formId);
        }
        AbstractMetadata entityMeta = readMeta(formMeta.getEntityId(), MetaCategory.Entity);
        if (entityMeta != null) {
            formMeta.bindEntityMetadata((EntityMetadata) entityMeta);
        }
        IMetadataDaoPlugIn plugIn = plugIn(formMeta.getModelType());
        if (plugIn != null) {
            plugIn.saveRuntimeMeta(new AbstractMetadata[]{formMeta});
        }
    }

    private static IMetadataDaoPlugIn plugIn(String modelType) {
        for (String name : DESIGN_SERVICES) {
            Object service = ServiceFactory.getService(name);
            if (service instanceof DesignMetadataServiceImpl) {
                Object plugIn = ((DesignMetadataServiceImpl) service).getCustomMetadataDaoPlugIn(modelType);
                if (plugIn != null) {
                    return (IMetadataDaoPlugIn) plugIn;
                }
            }
        }
        return null;
    }

    private static void writeDesign(AbstractMetadata meta, DesignMeta designMeta) {
        MetaCategory category = meta instanceof FormMetadata ? MetaCategory.Form : MetaCategory.Entity;
        DynamicObject row = loadDesign(category, new QFilter("id", "=", meta.getId()));
        if (row == null) {
            row = new DynamicObject(designType(category));
            row.set("id", meta.getId());
        }
        row.set("number", meta.getKey());
        row.set("modeltype", meta.getModelType());
        row.set("bizappid", designMeta.getBizappId());
        row.set("isv", meta.getIsv());
        row.set("istemplate", designMeta.isTemplate());
        row.set("data", MetadataSerializer.serialize(meta));
        if (meta instanceof FormMetadata) {
            FormMetadata formMeta = (FormMetadata) meta;
            row.set("name", formMeta.getItems().isEmpty() ? null : formMeta.getItems().get(0).getName());
            row.set("type", meta.getDevType());
            row.set("masterid", meta.getMasterId());
            row.set("entityid", formMeta.getEntityId());
        }
        ORM.save(new DynamicObject[]{row});
    }

    /** Designer metadata by id, or null. */
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        DynamicObject row = id == null ? null : loadDesign(category, new QFilter("id", "=", id));
        return row == null ? null : (AbstractMetadata) MetadataSerializer.deserialize(row.getString("data"));
    }

    /** The metadata the runtime is built from: in the stand-in, the saved designer metadata (by id), or null. */
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }

    /** Deletes a form's designer and runtime metadata (the plug-in first): {success, message}. */
    public static Map<String, Object> delFormMetadata(String formId) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject form = loadDesign(MetaCategory.Form, new QFilter("id", "=", formId));
        result.put("success", form != null);
        if (form == null) {
            result.put("message", "表单不存在: " + formId);
            return result;
        }
        IMetadataDaoPlugIn plugIn = plugIn(form.getString("modeltype"));
        if (plugIn != null) {
            plugIn.delete(formId);
        }
        ORM.delete(designType(MetaCategory.Form), java.util.Collections.singletonList(formId));
        ORM.delete(designType(MetaCategory.Entity), java.util.Collections.singletonList(formId));
        for (Class<?> type : new Class<?>[]{RuntimeFormMeta.class, RuntimeEntityMeta.class}) {
            DB.execute(DBRoute.meta, "delete from " + OrmUtils.getDataEntityType(type).getAlias() + " where fid = ?", new Object[]{formId});
        }
        EntityMetadataCache.removeDataEntityTypeLocalCache(form.getString("number"));
        return result;
    }

    /** Drops the runtime metadata of the extensions of these forms. */
    public static void clearSubRuntimeMeta(List<String> formIds) {
        for (String formId : formIds) {
            DB.execute(DBRoute.meta, "delete from " + OrmUtils.getDataEntityType(RuntimeFormMeta.class).getAlias()
                    + " where fid in (select fid from t_meta_formdesign where ftype = '2' and fmasterid = ?)", new Object[]{formId});
        }
    }

    public static String getNumberById(String id) {
        DynamicObject row = loadDesign(MetaCategory.Form, new QFilter("id", "=", id));
        return row == null ? null : row.getString("number");
    }

    /** A design's id by its number; a platform form (defined in the definition files) has its number as id. */
    public static String getIdByNumber(String number, MetaCategory category) {
        DynamicObject row = loadDesign(category, new QFilter("number", "=", number));
        if (row == null) {
            return EntityMetadataCache.isDefined(number) ? number : null;
        }
        return row.getString("id");
    }

    public static String getAppIdByFormId(String formId) {
        DynamicObject row = loadDesign(MetaCategory.Form, new QFilter("id", "=", formId));
        if (row == null) {
            row = loadDesign(MetaCategory.Form, new QFilter("number", "=", formId));
        }
        return row == null ? null : row.getString("bizappid");
    }

    /** Texts by language: the stand-in keeps them in the metadata elements, so there are none apart. */
    public static Map<String, Map<String, Object>> loadFullMetaTerm(IDataEntityType designerMetaType, String id, String[] ids) {
        return new HashMap<>();
    }

    /** The form's deployment file: one "<number>.dym" holding its designer metadata and its entity's ({form, entity}). */
    public static List<DeployFile> getFormDeployFile(String formId) {
        List<DeployFile> files = new ArrayList<>();
        DynamicObject form = loadDesign(MetaCategory.Form, new QFilter("id", "=", formId));
        if (form != null) {
            DynamicObject entity = loadDesign(MetaCategory.Entity, new QFilter("id", "=", form.getString("entityid")));
            com.alibaba.fastjson.JSONObject content = new com.alibaba.fastjson.JSONObject(true);
            content.put("form", form.getString("data"));
            content.put("entity", entity == null ? null : entity.getString("data"));
            files.add(new DeployFile(form.getString("number") + ".dym", content.toJSONString(), form.getString("modeltype")));
        }
        return files;
    }

    /** Deploys a deployment file of getFormDeployFile into the app: saves its form and entity there; the form ids. */
    public static List<String> deployMetadata(String content, String isv, String bizAppId) {
        com.alibaba.fastjson.JSONObject file = com.alibaba.fastjson.JSON.parseObject(content);
        FormMetadata form = (FormMetadata) MetadataSerializer.deserialize(file.getString("form"));
        form.setBizappId(bizAppId);
        if (file.getString("entity") == null) {
            save(form);
        } else {
            EntityMetadata entity = (EntityMetadata) MetadataSerializer.deserialize(file.getString("entity"));
            entity.setBizappId(bizAppId);
            save(form, entity);
        }
        EntityMetadataCache.removeDataEntityTypeLocalCache(form.getKey());
        return java.util.Collections.singletonList(form.getId());
    }

    /** Apps keep no runtime metadata in the stand-in (their row and menus are read directly): nothing to build. */
    public static void rebuildRuntimeAppMetaById(String appId) {
        // nothing to build
    }

    /**
     * A form's designer metadata as the designer reads it: formmeta and entitymeta, each with Items, an element being its
     * properties (first letter upper case) and _Type_ (its class's simple name).
     */
    public static Map<String, Object> loadDesignerMetadata(String formId) {
        Map<String, Object> ret = new HashMap<>();
        FormMetadata form = (FormMetadata) readMeta(formId, MetaCategory.Form);
        if (form == null) {
            return ret;
        }
        ret.put("modelType", form.getModelType());
        ret.put("formmeta", designerItems(form.getItems()));
        AbstractMetadata entity = readMeta(form.getEntityId(), MetaCategory.Entity);
        ret.put("entitymeta", designerItems(entity == null ? new ArrayList<>() : ((EntityMetadata) entity).getItems()));
        return ret;
    }

    /** The form's designer content with its properties (FormMetadata.buildDesignMeta); empty where there is no such form. */
    public static Map<String, Object> loadDesignerMetadata(String formId, String lang) {
        FormMetadata form = (FormMetadata) readMeta(formId, MetaCategory.Form);
        if (form == null) {
            return new HashMap<>();
        }
        form.bindEntityMetadata((EntityMetadata) readMeta(form.getEntityId(), MetaCategory.Entity));
        return form.buildDesignMeta(lang);
    }

    private static Map<String, Object> designerItems(List<?> items) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object item : items) {
            Map<String, Object> map = new HashMap<>();
            ((Map<String, Object>) com.alibaba.fastjson.JSON.toJSON(item)).forEach((k, v) ->
                    map.put(k.isEmpty() ? k : Character.toUpperCase(k.charAt(0)) + k.substring(1), v));
            map.put("_Type_", item.getClass().getSimpleName());
            list.add(map);
        }
        Map<String, Object> meta = new HashMap<>();
        meta.put("Items", list);
        return meta;
    }

    /** The data of a form's runtime piece of that type, by form number, or null. */
    public static String loadRuntimeFormMeta(String number, RuntimeMetaType type) {
        return loadRuntime(OrmUtils.getDataEntityType(RuntimeFormMeta.class), number, type);
    }

    /** The runtime entity type of an entity (by number) as EntityMetadataCache reads it, or null. */
    public static String loadRuntimeEntityMeta(String number) {
        return loadRuntime(OrmUtils.getDataEntityType(RuntimeEntityMeta.class), number, RuntimeMetaType.Entity);
    }

    private static String loadRuntime(IDataEntityType type, String number, RuntimeMetaType metaType) {
        return DB.query(DBRoute.meta, "select fdata from " + type.getAlias() + " where fnumber = ? and ftype = ? order by fversion desc",
                new Object[]{number, metaType.getValue()}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The number of the app a form belongs to. */
    public static String getAppNumberByEntityNumber(String number) {
        String appId = getAppIdByFormId(number);
        if (appId == null) {
            return null;
        }
        DynamicObject app = kd.bos.servicehelper.QueryServiceHelper.queryOne("bos_devportal_bizapp", "number",
                new QFilter("id", "=", appId).toArray());
        return app == null ? null : app.getString("number");
    }
}
