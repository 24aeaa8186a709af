// Stand-in for the platform's kd.bos.form.plugin.impt.ImportEntityMapping: the template's columns (field key row) matched to the entity's properties, and a data row turned into the bill's values.
package kd.bos.form.plugin.impt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.impt.SheetHandler;

public class ImportEntityMapping {

    public static class ColInfo {
        private final int col;
        private final String displayName;
        private final IDataEntityProperty property;

        ColInfo(int col, String displayName, IDataEntityProperty property) {
            this.col = col;
            this.displayName = displayName;
            this.property = property;
        }

        public int getCol() { return col; }
        public String getDisplayName() { return displayName; }
        public IDataEntityProperty getProperty() { return property; }
        public boolean isMustInput() { return property instanceof FieldProp && ((FieldProp) property).isMustInput(); }
    }

    private final Map<String, ColInfo> cols = new LinkedHashMap<>();

    /** 按字段标识行匹配属性，名称行给出列名（去掉必录的 *） */
    public static ImportEntityMapping create(MainEntityType type, Map<Integer, String> nameRow, Map<Integer, String> keyRow) {
        ImportEntityMapping mapping = new ImportEntityMapping();
        for (Map.Entry<Integer, String> e : keyRow.entrySet()) {
            IDataEntityProperty prop = type.getProperties().get(e.getValue());
            if (prop != null) {
                String name = nameRow == null ? null : nameRow.get(e.getKey());
                name = name == null ? e.getValue() : name.replaceFirst("^\\*", "");
                mapping.cols.put(e.getValue(), new ColInfo(e.getKey(), name, prop));
            }
        }
        return mapping;
    }

    public Map<String, ColInfo> getCols() {
        return cols;
    }

    public boolean isEntityEmpty(Map<Integer, String> rowData) {
        return cols.values().stream().allMatch(c -> rowData.get(c.getCol()) == null);
    }

    /** 把数据行的值放进数据包，返回错误信息 */
    public List<String> push(SheetHandler.ParsedRow lastRow, SheetHandler.ParsedRow row, JSONObject data) {
        List<String> errors = new ArrayList<>();
        for (Map.Entry<String, ColInfo> e : cols.entrySet()) {
            ColInfo c = e.getValue();
            String v = row.get(c.getCol());
            if (v == null) {
                continue;
            }
            IDataEntityProperty prop = c.getProperty();
            try {
                if (prop instanceof IntegerProp) {
                    data.put(e.getKey(), new BigDecimal(v).intValueExact());
                } else if (prop instanceof DecimalProp) {
                    data.put(e.getKey(), new BigDecimal(v));
                } else if (prop instanceof BasedataProp) {
                    JSONObject ref = new JSONObject();
                    ref.put("importprop", "number");
                    ref.put("number", v);
                    data.put(e.getKey(), ref);
                } else {
                    data.put(e.getKey(), v);
                }
            } catch (ArithmeticException | NumberFormatException ex) {
                errors.add(String.format("“%s”的值“%s”不是数字", c.getDisplayName(), v));
            }
        }
        return errors;
    }
}
