// Stand-in for the platform's kd.bos.entity.EntityMetadataCache: runtime entity types read from JSON definition files, or, for
// a form people built, from its runtime metadata (NoCodeMetadataService.loadRuntimeMeta);
// a type's tables are created (and its seed rows written) the first time it is asked for.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DispatchServiceHelper;

public class EntityMetadataCache {

    /** The platform's system entities (a file of the stand-in) and the product's own. */
    private static final String PLATFORM_FILE = "kd/bos/entity/entities.json";
    private static final String PRODUCT_FILE = "kd/bos/nocode/entities.json";
    private static final String TEST_FILE = "kd/bos/nocode/test-entities.json";

    private static JSONObject definitions;
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private EntityMetadataCache() {
    }

    public static synchronized MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            JSONObject def = definitions().getJSONObject(entityName);
            if (def == null) {
                // a form people built: the runtime type built from its saved designer metadata
                String runtime = (String) DispatchServiceHelper.invokeBOSService(null, "NoCodeMetadataService", "loadRuntimeMeta", entityName);
                def = runtime == null ? null : JSON.parseObject(runtime, Feature.OrderedField, Feature.DisableSpecialKeyDetect);
            }
            if (def == null) {
                throw new IllegalArgumentException("no entity type " + entityName);
            }
            type = def.getBooleanValue("basedata") ? new BasedataEntityType() : def.getBooleanValue("bill") ? new BillEntityType() : new MainEntityType();
            build(type, entityName, def);
            TYPES.put(entityName, type);
            ORM.createTables(type, def.getJSONArray("rows"));
        }
        return type;
    }

    /** Drops the type built for an entity (its metadata was saved again). */
    /** The type with only the selected properties: the stand-in gives the whole type. */
    public static MainEntityType getSubDataEntityType(String entityName, java.util.Collection<String> properties) {
        return getDataEntityType(entityName);
    }

    /** The platform's database has the tables of every defined entity (the code's own SQL uses some): made where missing. */
    public static void createDefinedTables() {
        new java.util.ArrayList<>(definitions().keySet()).stream().filter(name -> definitions().get(name) instanceof JSONObject)
                .forEach(EntityMetadataCache::getDataEntityType);
    }

    public static synchronized void removeDataEntityTypeLocalCache(String entityName) {
        TYPES.remove(entityName);
    }

    private static void build(DynamicObjectType type, String name, JSONObject def) {
        type.setName(name);
        type.setAlias(def.getString("table"));
        JSONObject caption = def.getJSONObject("name");
        if (caption != null) {
            LocaleString displayName = new LocaleString();
            caption.forEach((locale, text) -> displayName.put(locale, String.valueOf(text)));
            type.setDisplayName(displayName);
        }
        DynamicProperty pk = "text".equals(def.getString("pk")) ? new TextProp() : new LongProp();
        pk.setName("id");
        pk.setAlias(type instanceof EntryType ? "fentryid" : "fid");
        type.setPrimaryKey(pk);
        type.registerProperty(pk);
        JSONObject fields = def.getJSONObject("fields");
        JSONObject captions = def.getJSONObject("captions");
        for (String field : fields == null ? java.util.Set.<String>of() : fields.keySet()) {
            Object spec = fields.get(field);
            DynamicProperty prop = spec instanceof JSONObject ? (DynamicProperty) MetadataSerializer.deserialize(fields.getString(field))
                    : property(field, fields.getString(field));
            if (captions != null && captions.containsKey(field)) {
                prop.setDisplayName(new kd.bos.dataentity.entity.LocaleString(captions.getString(field)));
            }
            type.registerProperty(prop);
        }
        if (type instanceof BillEntityType) {
            ((BillEntityType) type).setBillNo(def.getString("billNo"));
            ((BillEntityType) type).setBillStatus(def.getString("billStatus"));
        }
        if (type instanceof MainEntityType && def.containsKey("caption")) {
            ((MainEntityType) type).setDisplayName(new kd.bos.dataentity.entity.LocaleString(def.getString("caption")));
        }
        JSONObject entries = def.getJSONObject("entries");
        for (String entry : entries == null ? java.util.Set.<String>of() : entries.keySet()) {
            EntryType itemType = new EntryType();
            build(itemType, entry, entries.getJSONObject(entry));
            EntryProp prop = new EntryProp();
            prop.setName(entry);
            prop.setItemType(itemType);
            type.registerProperty(prop);
            if (type instanceof MainEntityType) {
                itemType.getProperties().stream().filter(p -> p != itemType.getPrimaryKey())
                        .forEach(p -> ((MainEntityType) type).getFields().put(p.getName(), p));
            }
        }
    }

    /**
     * A field from its spec: "kind [col=column] [ref=entity] [items=a,b] [must] [name=value...]", kind one of text, long,
     * int, bool, date, mulilang, basedata, decimal, combo, billstatus, createdate, or a property class's full name;
     * must: saving requires a value.
     */
    private static DynamicProperty property(String name, String spec) {
        String[] parts = spec.trim().split("\\s+");
        String column = "f" + name.toLowerCase();
        String ref = null;
        String[] items = {};
        Map<String, String> settings = new HashMap<>();
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].startsWith("col=")) {
                column = parts[i].substring(4);
            } else if (parts[i].startsWith("ref=")) {
                ref = parts[i].substring(4);
            } else if (parts[i].startsWith("items=")) {
                items = parts[i].substring(6).split(",");
            } else if (parts[i].contains("=")) {
                settings.put(parts[i].substring(0, parts[i].indexOf('=')), parts[i].substring(parts[i].indexOf('=') + 1));
            }
        }
        DynamicProperty prop;
        switch (parts[0]) {
            case "text": prop = new TextProp(); break;
            case "long": prop = new LongProp(); break;
            case "int": prop = new IntegerProp(); break;
            case "bool": prop = new BooleanProp(); break;
            case "date": prop = new DateTimeProp(); break;
            case "mulilang": prop = new MuliLangTextProp(); break;
            case "basedata":
                prop = new BasedataProp();
                ((BasedataProp) prop).setBaseEntityId(ref);
                column = spec.contains("col=") ? column : "f" + name.toLowerCase() + "id";
                break;
            case "combo":
                prop = new ComboProp();
                for (String item : items) {
                    ((ComboProp) prop).getComboItems().add(new ValueMapItem(item, new kd.bos.dataentity.entity.LocaleString(item)));
                }
                break;
            case "billstatus": prop = new BillStatusProp(); break;
            case "createdate": prop = new CreateDateProp(); break;
            case "decimal": prop = new DecimalProp(); break;
            default:
                prop = propertyOfClass(parts[0], spec, settings);
                if (prop instanceof BasedataProp) {
                    ((BasedataProp) prop).setBaseEntityId(ref);
                    column = spec.contains("col=") ? column : "f" + name.toLowerCase() + "id";
                }
        }
        prop.setName(name);
        prop.setAlias(column);
        ((FieldProp) prop).setMustInput(java.util.Arrays.asList(parts).contains("must"));
        return prop;
    }

    /** A field whose kind is a property class (e.g. the product's own), with its other "name=value" settings set through its setters. */
    private static DynamicProperty propertyOfClass(String className, String spec, Map<String, String> settings) {
        if (!className.contains(".")) {
            throw new IllegalArgumentException("unknown field kind " + spec);
        }
        try {
            DynamicProperty prop = (DynamicProperty) Class.forName(className).getConstructor().newInstance();
            for (Map.Entry<String, String> setting : settings.entrySet()) {
                String setter = "set" + Character.toUpperCase(setting.getKey().charAt(0)) + setting.getKey().substring(1);
                prop.getClass().getMethod(setter, String.class).invoke(prop, setting.getValue());
            }
            return prop;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("bad field kind " + spec, e);
        }
    }

    private static JSONObject definitions() {
        if (definitions == null) {
            definitions = new JSONObject(true);
            definitions.putAll(read(PLATFORM_FILE));
            definitions.putAll(read(PRODUCT_FILE));
            // entity types that tests define for themselves (test resources), where present
            if (EntityMetadataCache.class.getClassLoader().getResource(TEST_FILE) != null) {
                definitions.putAll(read(TEST_FILE));
            }
        }
        return definitions;
    }

    private static JSONObject read(String resource) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("entity definitions not found: " + resource);
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read entity definitions " + resource, e);
        }
    }

    /** The runtime type of a form by its metadata id. */
    public static MainEntityType getDataEntityTypeById(String id) {
        String number = kd.bos.metadata.dao.MetadataDao.getNumberById(id);
        if (number == null) {
            throw new IllegalArgumentException("no form " + id);
        }
        return getDataEntityType(number);
    }

    /** An app's id, number and name by its number, or null. */
    public static AppInfo getAppInfo(String appNumber) {
        kd.bos.dataentity.entity.DynamicObject app = kd.bos.servicehelper.QueryServiceHelper.queryOne("bos_devportal_bizapp",
                "id,number,name", new kd.bos.orm.query.QFilter("number", "=", appNumber).toArray());
        if (app == null) {
            return null;
        }
        AppInfo info = new AppInfo();
        info.setId(app.getString("id"));
        info.setNumber(app.getString("number"));
        info.setName(new LocaleString(app.getString("name")));
        return info;
    }

    /** Whether the definition files define the entity (a platform form). */
    public static synchronized boolean isDefined(String entityName) {
        return entityName != null && definitions().getJSONObject(entityName) != null;
    }

    /** Whether an entity defined in the definition files has text ids (without building its type). */
    public static synchronized boolean hasTextPk(String entityName) {
        JSONObject def = entityName == null ? null : definitions().getJSONObject(entityName);
        return def != null && "text".equals(def.getString("pk"));
    }
}
