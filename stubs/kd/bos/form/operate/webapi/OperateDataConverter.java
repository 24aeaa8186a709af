// Stand-in for the platform's kd.bos.form.operate.webapi.OperateDataConverter: writes a bill's imported data (a map of
// field -> value, entries as lists of row maps) into the model's data entity. Basedata references ({"id":…},
// {"number":…} or a bare id) are looked up in the database; a value that does not fit its field is reported by row
// (getContextErrorInfo) and marks the source data with "_ERROR_DATA_". Head fields are set through the model (raising
// business rules), the source's values kept over what the rules fill in.
package kd.bos.form.operate.webapi;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OperateDataConverter {

    private static final String ERROR_DATA = "_ERROR_DATA_";

    private final IDataModel model;
    private final Map<BasedataItem, Object> basePKs;
    private final Map<String, Map<Object, DynamicObject>> baseObjs;
    private final Map<Integer, List<String>> contextErrorInfo = new HashMap<>();
    /** Basedata references of the current bill still to look up: item -> (entity, field, value). */
    private final Map<BasedataItem, Object[]> pending = new HashMap<>();
    private HasPermDimObjResult hasPermResult;
    private EntyRowMatchStyle entyRowMatchStyle = EntyRowMatchStyle.PrimaryKey;

    public OperateDataConverter(IDataModel model, Map<BasedataItem, Object> basePKs, Map<String, Map<Object, DynamicObject>> baseObjs) {
        this.model = model;
        this.basePKs = basePKs == null ? new HashMap<>() : basePKs;
        this.baseObjs = baseObjs == null ? new HashMap<>() : baseObjs;
    }

    public void setHasPermResult(HasPermDimObjResult hasPermResult) {
        this.hasPermResult = hasPermResult;
    }

    /** Starts converting the next bill. */
    public void beginNewBill(int billIndex) {
        contextErrorInfo.clear();
        pending.clear();
    }

    public void setModify(boolean modify) {
        // the stand-in writes given values the same way for new and stored bills
    }

    public void setDataConvertOrder(List<String> dataConvertOrder) {
        // the stand-in converts fields in the order given
    }

    public void setCheckImportable(boolean checkImportable) {
        // the stand-in imports every bill
    }

    public void setEntyRowMatchStyle(EntyRowMatchStyle entyRowMatchStyle) {
        this.entyRowMatchStyle = entyRowMatchStyle;
    }

    /** Error messages of the current bill, by row. */
    public Map<Integer, List<String>> getContextErrorInfo() {
        return contextErrorInfo;
    }

    public ModelEventProxy getModelEventProxy() {
        return (ModelEventProxy) model.getService(ModelEventProxy.class);
    }

    /** Ids of the basedata references found so far. */
    public Map<BasedataItem, Object> getBasePKs() {
        return basePKs;
    }

    /** Collects the basedata references of the source data (its entries too) not found yet. */
    public void filterBasedatas(Map<String, Object> sourceData, DynamicObject dataEntity, int rowIndex) {
        filter(sourceData, dataEntity.getDataEntityType());
    }

    @SuppressWarnings("unchecked")
    private void filter(Map<String, Object> sourceData, DynamicObjectType type) {
        sourceData.forEach((key, value) -> {
            IDataEntityProperty p = type.getProperty(key);
            if (p instanceof EntryProp && value instanceof List) {
                ((List<Object>) value).stream().filter(r -> r instanceof Map)
                        .forEach(r -> filter((Map<String, Object>) r, ((EntryProp) p).getItemType()));
            } else if (p instanceof BasedataProp && value != null && !"".equals(value)) {
                Object[] ref = reference((BasedataProp) p, value);
                BasedataItem item = new BasedataItem((String) ref[0], (String) ref[1], ref[2]);
                if (!basePKs.containsKey(item)) {
                    pending.put(item, ref);
                }
            }
        });
    }

    /** (entity, field, value) of a reference: {"id":…}, {"number":…}, {"name":…} or a bare id. */
    @SuppressWarnings("unchecked")
    private static Object[] reference(BasedataProp p, Object value) {
        if (value instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) value;
            for (String field : new String[]{"id", "number", "name"}) {
                if (m.get(field) != null) {
                    return new Object[]{p.getBaseEntityId(), field, m.get(field)};
                }
            }
        }
        return new Object[]{p.getBaseEntityId(), "id", value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value};
    }

    /** Looks the collected references up in the database. */
    public void cacheBasedataPKIds() {
        pending.forEach((item, ref) -> {
            Object value = ref[2];
            if ("id".equals(ref[1])) {
                try {
                    value = EntityMetadataCache.getDataEntityType((String) ref[0]).getPrimaryKey().convert(value);
                } catch (RuntimeException e) {
                    return;
                }
            }
            DynamicObjectCollection rows = QueryServiceHelper.query((String) ref[0], "id", new QFilter[]{new QFilter((String) ref[1], "=", value)});
            if (rows.size() == 1) {
                basePKs.put(item, rows.get(0).get("id"));
            } else if (rows.size() > 1) {
                basePKs.put(item, rows);
            }
        });
        pending.clear();
    }

    /** Writes the source data's fields and entry rows into the data entity. */
    public void convertComplexProperty(Map<String, Object> sourceData, DynamicObject dataEntity, int rowIndex) {
        convert(sourceData, dataEntity, rowIndex, sourceData);
    }

    @SuppressWarnings("unchecked")
    private void convert(Map<String, Object> source, DynamicObject entity, int rowIndex, Map<String, Object> bill) {
        DynamicObjectType type = entity.getDataEntityType();
        Map<String, Object> given = new HashMap<>();
        for (Map.Entry<String, Object> e : new ArrayList<>(source.entrySet())) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            if (p == null || p == type.getPrimaryKey() || e.getKey().startsWith("_")) {
                continue;
            }
            try {
                if (p instanceof EntryProp) {
                    if (!(e.getValue() instanceof List)) {
                        throw new IllegalArgumentException("应为分录行的列表");
                    }
                    DynamicObjectCollection rows = entity.getDynamicObjectCollection(p.getName());
                    for (Object row : (List<Object>) e.getValue()) {
                        Map<String, Object> rowData = (Map<String, Object>) row;
                        convert(rowData, matchRow(rows, rowData), rowIndex, bill);
                    }
                } else if (p instanceof FieldProp && entity == model.getDataEntity()) {
                    // a head field is set through the model, which runs the business rules it raises
                    given.put(p.getName(), value((FieldProp) p, e.getValue()));
                    model.setValue(p.getName(), given.get(p.getName()), 0, -1);
                } else if (p instanceof FieldProp) {
                    entity.set(p.getName(), value((FieldProp) p, e.getValue()));
                }
            } catch (IllegalArgumentException ex) {
                contextErrorInfo.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(String.format("%s“%s”的值“%s”无效：%s",
                        type.getName(), ((DynamicProperty) p).getDisplayName().getLocaleValue(), e.getValue(), ex.getMessage()));
                bill.put(ERROR_DATA, Boolean.TRUE);
            }
        }
        // the values the source gives win over those its rules filled in
        given.forEach(entity::set);
    }

    /** The stored row the imported row names by its id, else a new row. */
    private DynamicObject matchRow(DynamicObjectCollection rows, Map<String, Object> rowData) {
        Object id = rowData.get("id");
        if (entyRowMatchStyle == EntyRowMatchStyle.PrimaryKey && id != null) {
            for (DynamicObject row : rows) {
                if (String.valueOf(row.getPkValue()).equals(String.valueOf(id))) {
                    return row;
                }
            }
        }
        return rows.addNew();
    }

    /** The value to keep for an imported one; IllegalArgumentException when it does not fit the field. */
    @SuppressWarnings("unchecked")
    private Object value(FieldProp p, Object value) {
        if (value == null) {
            return p.getDefaultValue();
        }
        if (p instanceof BasedataProp) {
            return "".equals(value) ? null : basedata((BasedataProp) p, value);
        }
        if (p instanceof MuliLangTextProp) {
            LocaleString text = new LocaleString();
            if (value instanceof Map) {
                ((Map<Object, Object>) value).forEach((k, v) -> text.put(String.valueOf(k), v == null ? null : v.toString()));
            } else {
                text.setLocaleValue(value.toString());
            }
            return text;
        }
        if (p instanceof ComboProp) {
            Set<String> items = ((ComboProp) p).getComboItems().stream().map(ValueMapItem::getValue).collect(Collectors.toCollection(LinkedHashSet::new));
            if (!"".equals(value) && !items.contains(value.toString())) {
                throw new IllegalArgumentException("应为下拉项 " + items + " 之一");
            }
            return value.toString();
        }
        if (p instanceof DateTimeProp) {
            return date(value);
        }
        if (p instanceof BooleanProp) {
            String s = value.toString();
            if (!(value instanceof Boolean) && !s.matches("(?i)true|false|0|1")) {
                throw new IllegalArgumentException("应为 true 或 false");
            }
            return p.convert(value);
        }
        if (p instanceof IntegerProp || p instanceof LongProp) {
            if (value instanceof Number ? ((Number) value).doubleValue() % 1 != 0 : !value.toString().trim().matches("-?\\d*")) {
                throw new IllegalArgumentException("应为整数");
            }
            try {
                return p.convert(value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("应为整数", e);
            }
        }
        if (p instanceof DecimalProp && !(p.convert(value) instanceof BigDecimal) && !"".equals(value)) {
            throw new IllegalArgumentException("应为数字");
        }
        if (p instanceof TextProp && (value instanceof Map || value instanceof List)) {
            throw new IllegalArgumentException("应为文本");
        }
        return p.convert(value);
    }

    private static Date date(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = value.toString().trim();
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                if (s.length() == pattern.replace("'", "").length()) {
                    return format.parse(s);
                }
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("应为日期（yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss）");
    }

    /** The referenced row, found by the reference's id, number or name. */
    private DynamicObject basedata(BasedataProp p, Object value) {
        Object[] ref = reference(p, value);
        Object id = basePKs.get(new BasedataItem((String) ref[0], (String) ref[1], ref[2]));
        if (id instanceof List) {
            throw new IllegalArgumentException(String.format("%s 中%s为“%s”的数据有多条", ref[0], ref[1], ref[2]));
        }
        if (id == null) {
            throw new IllegalArgumentException(String.format("%s 中找不到%s为“%s”的数据", ref[0], ref[1], ref[2]));
        }
        return baseObjs.computeIfAbsent((String) ref[0], k -> new HashMap<>())
                .computeIfAbsent(id, k -> BusinessDataServiceHelper.loadSingle(k, (String) ref[0]));
    }
}
