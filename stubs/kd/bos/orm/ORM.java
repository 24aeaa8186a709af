// Stand-in for the platform's kd.bos.orm.ORM: reads and writes data entities in the very tables the code's SQL uses
// (table = entity alias, column = property alias, entries in their own table by FEntryId/FId/FSeq, text by language in <table>_l).
package kd.bos.orm;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

public class ORM {

    private static final DBRoute ROUTE = DBRoute.of("sys");

    private ORM() {
    }

    /** New ids for the rows of an entity's table. */
    public long[] genLongIds(String entityName, int count) {
        return DB.genLongIds(EntityMetadataCache.getDataEntityType(entityName).getAlias(), count);
    }

    public static ORM create() {
        return new ORM();
    }

    /** A new, unsaved entity of the type. */
    public DynamicObject newDynamicObject(MainEntityType type) {
        return new DynamicObject(type);
    }

    /** Whether any row of the entity passes the filters. */
    public boolean exists(String entityName, QFilter[] filters) {
        return count(null, entityName, filters) > 0;
    }

    /** How many rows of the entity pass the filters. */
    public int count(String algoKey, String entityName, QFilter[] filters) {
        return query(EntityMetadataCache.getDataEntityType(entityName), "id", filters, null, -1).size();
    }

    /** How many rows of the entity pass the filters (at most top; -1 for all). */
    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return query(EntityMetadataCache.getDataEntityType(entityName), "id", filters, orderBy, top).size();
    }

    // ---- tables ----

    /** Creates the type's missing tables and columns, then writes its seed rows that are missing. */
    public static void createTables(MainEntityType type, JSONArray seedRows) {
        try (TXHandle ignore = TX.notSupported()) {
            createTable(type, null);
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    createTable(((EntryProp) p).getDynamicCollectionItemPropertyType(), type);
                }
            }
            for (int i = 0; seedRows != null && i < seedRows.size(); i++) {
                JSONObject row = seedRows.getJSONObject(i);
                if (!exists(type, row.get("id"))) {
                    DynamicObject obj = new DynamicObject(type);
                    row.forEach(obj::set);
                    save(new DynamicObject[]{obj});
                }
            }
        }
    }

    private static void createTable(DynamicObjectType type, MainEntityType owner) {
        String pkType = type.getPrimaryKey() instanceof TextProp ? "varchar(64)" : "bigint";
        String table = type.getAlias();
        DB.execute(ROUTE, "create table if not exists " + table + " (" + type.getPrimaryKey().getAlias() + " " + pkType + " primary key"
                + (owner == null ? "" : ", fid " + (owner.getPrimaryKey() instanceof TextProp ? "varchar(64)" : "bigint") + ", fseq integer") + ")");
        boolean multiLang = false;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof MuliLangTextProp) {
                multiLang = true;
            } else if (p instanceof FieldProp && p != type.getPrimaryKey()) {
                DB.execute(ROUTE, "alter table " + table + " add column if not exists " + p.getAlias() + " " + ((FieldProp) p).getColumnType());
            }
        }
        if (multiLang) {
            DB.execute(ROUTE, "create table if not exists " + table + "_l (fpkid varchar(64) primary key, fid " + pkType + ", flocaleid varchar(16))");
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof MuliLangTextProp) {
                    DB.execute(ROUTE, "alter table " + table + "_l add column if not exists " + p.getAlias() + " text");
                }
            }
        }
    }

    private static boolean exists(DynamicObjectType type, Object pk) {
        return DB.query(ROUTE, "select 1 from " + type.getAlias() + " where " + type.getPrimaryKey().getAlias() + " = ?",
                new Object[]{type.getPrimaryKey().convert(pk)}, ResultSet::next);
    }

    // ---- SQL pieces ----

    private static boolean hasMultiLang(DynamicObjectType type) {
        return type.getProperties().stream().anyMatch(p -> p instanceof MuliLangTextProp);
    }

    /** from table t [left join table_l l in the current language] */
    private static String from(DynamicObjectType type) {
        String t = type.getAlias();
        return " from " + t + " t" + (hasMultiLang(type) ? " left join " + t + "_l l on l.fid = t." + type.getPrimaryKey().getAlias()
                + " and l.flocaleid = '" + LocaleString.CURRENT + "'" : "");
    }

    /** The SQL of a property path: a field of the type, or "ref.field" of the entity a basedata field refers to. */
    private static String column(DynamicObjectType type, String path) {
        if (path.matches("\\d+")) {
            // a constant condition such as "1 = -1": the literal, compared as text
            return "'" + path + "'";
        }
        int dot = path.indexOf('.');
        IDataEntityProperty p = type.getProperty(dot < 0 ? path : path.substring(0, dot));
        if (dot > 0 && p instanceof EntryProp) {
            // a field of the entry rows "entry.field[.ref]": QFilter tests it over the rows of the bill
            EntryType et = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            return QFilter.ENTRY_ROWS + " from " + et.getAlias() + " e where e.fid = t." + type.getPrimaryKey().getAlias()
                    + "|" + column(et, path.substring(dot + 1)).replaceAll("\\bt\\.", "e.");
        }
        if (!(p instanceof FieldProp)) {
            throw new IllegalArgumentException("no field " + path + " in " + type.getName());
        }
        String own = (p instanceof MuliLangTextProp ? "l." : "t.") + p.getAlias();
        if (dot < 0) {
            return own;
        }
        MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
        String refPath = path.substring(dot + 1);
        if ("id".equalsIgnoreCase(refPath)) {
            return own;
        }
        IDataEntityProperty rp = ref.getProperty(refPath);
        if (!(rp instanceof FieldProp)) {
            throw new IllegalArgumentException("no field " + path + " in " + type.getName());
        }
        String refPk = ref.getPrimaryKey().getAlias();
        return rp instanceof MuliLangTextProp
                ? "(select r." + rp.getAlias() + " from " + ref.getAlias() + "_l r where r.fid = " + own + " and r.flocaleid = '" + LocaleString.CURRENT + "')"
                : "(select r." + rp.getAlias() + " from " + ref.getAlias() + " r where r." + refPk + " = " + own + ")";
    }

    private static Object convert(DynamicObjectType type, String path, Object value) {
        IDataEntityProperty p = type.getProperty(path);
        if (p instanceof DynamicProperty && !(p instanceof MuliLangTextProp) && !(p instanceof BasedataProp)) {
            return ((DynamicProperty) p).convert(value);
        }
        if (p instanceof BasedataProp && value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return p instanceof BasedataProp && value instanceof String && ((String) value).matches("-?\\d+")
                && !EntityMetadataCache.hasTextPk(((BasedataProp) p).getBaseEntityId()) ? Long.valueOf((String) value) : value;
    }

    private static String where(DynamicObjectType type, QFilter[] filters, List<Object> params) {
        StringBuilder sql = new StringBuilder();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                sql.append(sql.length() == 0 ? " where " : " and ")
                        .append(f.toSql(path -> column(type, path), (path, v) -> convert(type, path, v), params));
            }
        }
        return sql.toString();
    }

    private static String orderBy(DynamicObjectType type, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        List<String> items = new ArrayList<>();
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            items.add(column(type, parts[0]) + (parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " desc" : ""));
        }
        return " order by " + String.join(", ", items);
    }

    private static String limit(int top) {
        return top > 0 ? " limit " + top : "";
    }

    // ---- reading ----

    /** Full data entities (fields, entries, referenced rows) of the rows that pass the filters. */
    public static DynamicObject[] load(MainEntityType type, QFilter[] filters, String orderBy, int top) {
        List<Object> params = new ArrayList<>();
        String where = where(type, filters, params) + orderBy(type, orderBy) + limit(top);
        List<DynamicObject> rows = read(type, from(type) + where, params.toArray());
        loadEntries(type, rows);
        return rows.toArray(new DynamicObject[0]);
    }

    /** Rows of a type (an entry type, say) by their primary keys, without their parents. */
    public static DynamicObject[] loadRows(DynamicObjectType type, Object[] pks) {
        if (pks.length == 0) {
            return new DynamicObject[0];
        }
        String marks = String.join(", ", java.util.Collections.nCopies(pks.length, "?"));
        return read(type, from(type) + " where t." + type.getPrimaryKey().getAlias() + " in (" + marks + ")", pks).toArray(new DynamicObject[0]);
    }

    private static List<DynamicObject> read(DynamicObjectType type, String fromWhere, Object[] params) {
        List<FieldProp> fields = new ArrayList<>();
        StringBuilder select = new StringBuilder("select t." + type.getPrimaryKey().getAlias());
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && p != type.getPrimaryKey()) {
                fields.add((FieldProp) p);
                select.append(", ").append(p instanceof MuliLangTextProp ? "l." : "t.").append(p.getAlias());
            }
        }
        List<DynamicObject> rows = DB.query(ROUTE, select + fromWhere, params, rs -> {
            List<DynamicObject> list = new ArrayList<>();
            while (rs.next()) {
                DynamicObject obj = new DynamicObject(type);
                obj.set("id", rs.getObject(1));
                for (int i = 0; i < fields.size(); i++) {
                    FieldProp p = fields.get(i);
                    Object v = rs.getObject(i + 2);
                    if (p instanceof MuliLangTextProp) {
                        OrmLocaleValue text = new OrmLocaleValue();
                        if (v != null) {
                            text.setLocaleValue(v.toString());
                        }
                        obj.set(p.getName(), text);
                    } else if (v != null || !(p instanceof TextProp)) {
                        obj.set(p.getName(), v);
                    }
                }
                list.add(obj);
            }
            return list;
        });
        resolveReferences(type, rows);
        return rows;
    }

    /** Basedata fields hold the referenced row (its fields only), read by id. */
    private static void resolveReferences(DynamicObjectType type, List<DynamicObject> rows) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof BasedataProp) || rows.isEmpty()) {
                continue;
            }
            MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
            Map<Object, List<DynamicObject>> byId = new LinkedHashMap<>();
            for (DynamicObject row : rows) {
                Object id = row.get(p.getName());
                row.set(p.getName(), null);
                if (id != null && !"0".equals(id.toString()) && !"".equals(id)) {
                    byId.computeIfAbsent(ref.getPrimaryKey().convert(id), k -> new ArrayList<>()).add(row);
                }
            }
            if (byId.isEmpty()) {
                continue;
            }
            List<Object> params = new ArrayList<>();
            String where = where(ref, new QFilter[]{new QFilter("id", "in", byId.keySet())}, params);
            List<DynamicObject> refs = ref == type ? readFlat(ref, where, params) : read(ref, from(ref) + where, params.toArray());
            for (DynamicObject r : refs) {
                byId.getOrDefault(r.getPkValue(), List.of()).forEach(row -> row.set(p.getName(), r));
            }
        }
    }

    /** Rows of a type that refers to itself: its basedata fields keep only the referenced id. */
    private static List<DynamicObject> readFlat(MainEntityType type, String where, List<Object> params) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject flat : query(type, null, where, params, "", -1)) {
            DynamicObject obj = new DynamicObject(type);
            for (IDataEntityProperty p : type.getProperties()) {
                Object refId = flat.get(p.getName());
                if (p instanceof BasedataProp && refId != null && !"0".equals(refId.toString())) {
                    DynamicObject ref = new DynamicObject(type);
                    ref.set("id", refId);
                    obj.set(p.getName(), ref);
                } else if (p instanceof FieldProp && !(p instanceof BasedataProp)) {
                    obj.set(p.getName(), flat.get(p.getName()));
                }
            }
            rows.add(obj);
        }
        return rows;
    }

    private static void loadEntries(MainEntityType type, List<DynamicObject> rows) {
        if (rows.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> byId = new HashMap<>();
        rows.forEach(r -> byId.put(r.getPkValue(), r));
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp)) {
                continue;
            }
            EntryType entryType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            String marks = String.join(", ", java.util.Collections.nCopies(byId.size(), "?"));
            List<Object> ids = new ArrayList<>(byId.keySet());
            Map<Object, Object> owners = DB.query(ROUTE, "select fentryid, fid from " + entryType.getAlias() + " where fid in (" + marks + ")",
                    ids.toArray(), rs -> {
                        Map<Object, Object> m = new HashMap<>();
                        while (rs.next()) {
                            m.put(rs.getObject(1), rs.getObject(2));
                        }
                        return m;
                    });
            // This stub reads entry rows without their own subentries, since read() does not call
            // loadEntries again; the platform's ORM loads a bill's subentry rows as well.
            for (DynamicObject row : read(entryType, from(entryType) + " where t.fid in (" + marks + ") order by t.fid, t.fseq", ids.toArray())) {
                byId.get(owners.get(row.getPkValue())).getDynamicObjectCollection(p.getName()).add(row);
            }
        }
    }

    /**
     * Flat rows of the selected fields ("a, b.c as x"; all fields when empty): a basedata field gives the referenced id,
     * a multi-language one its text in the current language.
     */
    public static DynamicObjectCollection query(MainEntityType type, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Object> params = new ArrayList<>();
        return query(type, selectFields, where(type, filters, params), params, orderBy, top);
    }

    private static DynamicObjectCollection query(MainEntityType type, String selectFields, String where, List<Object> params, String orderBy, int top) {
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty()) {
            type.getProperties().stream().filter(p -> p instanceof FieldProp).forEach(p -> {
                paths.add(p.getName());
                names.add(p.getName());
            });
        } else {
            for (String item : selectFields.split(",")) {
                String[] parts = item.trim().split("\\s+(?i)as\\s+");
                paths.add(parts[0].trim());
                names.add(parts.length > 1 ? parts[1].trim() : parts[0].trim());
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        StringBuilder select = new StringBuilder("select ");
        for (int i = 0; i < paths.size(); i++) {
            select.append(i == 0 ? "" : ", ").append(column(type, paths.get(i)));
            DynamicProperty prop = new DynamicProperty();
            prop.setName(names.get(i));
            rowType.registerProperty(prop);
        }
        String sql = select + from(type) + where + orderBy(type, orderBy) + limit(top);
        return DB.query(ROUTE, sql, params.toArray(), rs -> {
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                DynamicObject row = new DynamicObject(rowType);
                for (int i = 0; i < meta.getColumnCount(); i++) {
                    Object v = rs.getObject(i + 1);
                    row.set(names.get(i), v instanceof java.sql.Timestamp ? new java.util.Date(((java.sql.Timestamp) v).getTime()) : v);
                }
                rows.add(row);
            }
            return rows;
        });
    }

    // ---- writing ----

    /** Inserts new entities (giving them ids) and updates stored ones, with their text by language and their entries. */
    public static void save(DynamicObject[] objects) {
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject obj : objects) {
                    saveRow(obj, null, 0);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static void saveRow(DynamicObject obj, Object ownerId, int seq) {
        DynamicObjectType type = obj.getDataEntityType();
        DynamicProperty pk = type.getPrimaryKey();
        Object id = obj.getPkValue();
        // This stub treats a row as new when its key is null, empty or zero, and inserts it when
        // an update touches no row; the platform's ORM decides by the entity's data state, that
        // is, whether it came from the database.
        boolean isNew = id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0);
        if (isNew) {
            long newId = DB.genLongId(type.getAlias());
            obj.set(pk.getName(), pk instanceof TextProp ? String.valueOf(newId) : newId);
            id = obj.getPkValue();
        }
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (ownerId != null) {
            cols.add("fid");
            values.add(ownerId);
            cols.add("fseq");
            values.add(seq);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && p != pk && !(p instanceof MuliLangTextProp)) {
                cols.add(p.getAlias());
                Object v = obj.get(p.getName());
                values.add(p instanceof BasedataProp ? (v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null ? 0L : v) : v);
            }
        }
        String table = type.getAlias();
        int updated = 0;
        if (!isNew && !cols.isEmpty()) {
            List<Object> params = new ArrayList<>(values);
            params.add(id);
            updated = DB.update(ROUTE, "update " + table + " set " + String.join(" = ?, ", cols) + " = ? where " + pk.getAlias() + " = ?", params.toArray());
        }
        if (updated == 0 && (isNew || !exists(type, id))) {
            cols.add(0, pk.getAlias());
            values.add(0, id);
            DB.update(ROUTE, "insert into " + table + " (" + String.join(", ", cols) + ") values ("
                    + String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ")", values.toArray());
        }
        saveLocaleTexts(type, obj, id);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntryType entryType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                deleteRows(entryType, "fid in (?)", new Object[]{id});
                int rowSeq = 0;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    saveRow(row, id, ++rowSeq);
                }
            }
        }
    }

    private static void saveLocaleTexts(DynamicObjectType type, DynamicObject obj, Object id) {
        Map<String, Map<String, String>> byLocale = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = p instanceof MuliLangTextProp ? obj.get(p.getName()) : null;
            if (v instanceof ILocaleString) {
                ((ILocaleString) v).forEach((locale, text) -> byLocale.computeIfAbsent(locale, k -> new LinkedHashMap<>()).put(p.getAlias(), text));
            }
        }
        String table = type.getAlias() + "_l";
        for (Map.Entry<String, Map<String, String>> e : byLocale.entrySet()) {
            List<Object> values = new ArrayList<>(e.getValue().values());
            values.add(id);
            values.add(e.getKey());
            String set = String.join(" = ?, ", e.getValue().keySet()) + " = ?";
            if (DB.update(ROUTE, "update " + table + " set " + set + " where fid = ? and flocaleid = ?", values.toArray()) == 0) {
                values.add(0, String.valueOf(DB.genLongId(table)));
                DB.update(ROUTE, "insert into " + table + " (fpkid, " + String.join(", ", e.getValue().keySet()) + ", fid, flocaleid) values ("
                        + String.join(", ", java.util.Collections.nCopies(values.size(), "?")) + ")", values.toArray());
            }
        }
    }

    /** Deletes the rows that pass the filters, with their texts and entries; returns how many. */
    public static int delete(MainEntityType type, QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        String where = where(type, filters, params);
        List<Object> ids = DB.query(ROUTE, "select t." + type.getPrimaryKey().getAlias() + from(type) + where, params.toArray(), rs -> {
            List<Object> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getObject(1));
            }
            return list;
        });
        return delete(type, ids);
    }

    public static int delete(MainEntityType type, Collection<?> pks) {
        if (pks.isEmpty()) {
            return 0;
        }
        List<Object> ids = new ArrayList<>();
        pks.forEach(pk -> ids.add(type.getPrimaryKey().convert(pk)));
        String marks = String.join(", ", java.util.Collections.nCopies(ids.size(), "?"));
        try (TXHandle ignore = TX.required()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    deleteRows(((EntryProp) p).getDynamicCollectionItemPropertyType(), "fid in (" + marks + ")", ids.toArray());
                }
            }
            return deleteRows(type, type.getPrimaryKey().getAlias() + " in (" + marks + ")", ids.toArray());
        }
    }

    private static int deleteRows(DynamicObjectType type, String where, Object[] params) {
        if (hasMultiLang(type)) {
            DB.update(ROUTE, "delete from " + type.getAlias() + "_l where fid in (select " + type.getPrimaryKey().getAlias()
                    + " from " + type.getAlias() + " where " + where + ")", params);
        }
        return DB.update(ROUTE, "delete from " + type.getAlias() + " where " + where, params);
    }


    /** A new, unsaved entity of the named type. */
    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName));
    }
}
