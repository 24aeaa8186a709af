// Stand-in for the platform's kd.bos.impt.SheetHandler: a SAX handler over one xlsx sheet that hands each parsed row on.
package kd.bos.impt;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.alibaba.fastjson.JSONObject;

public abstract class SheetHandler extends DefaultHandler {

    public enum XSSFDataType { BOOL, ERROR, FORMULA, INLINESTR, SSTINDEX, NUMBER }

    /** 一行：列号 → 单元格文本 */
    public static class ParsedRow {
        private final String sheetName;
        private int rowNum;
        private boolean hideRow;
        private final Map<Integer, String> data = new HashMap<>();
        private final Map<Integer, XSSFDataType> types = new HashMap<>();
        private final Map<Integer, JSONObject> styles = new HashMap<>();

        public ParsedRow() {
            this(null);
        }

        public ParsedRow(String sheetName) {
            this.sheetName = sheetName;
        }

        public String getSheetName() { return sheetName; }
        public int getRowNum() { return rowNum; }
        public void setRowNum(int rowNum) { this.rowNum = rowNum; }
        public void setHideRow(boolean hideRow) { this.hideRow = hideRow; }
        public Map<Integer, String> getData() { return data; }
        public Map<Integer, XSSFDataType> getTypes() { return types; }
        public Map<Integer, JSONObject> getStyles() { return styles; }
        public String get(int col) { return data.get(col); }
        public boolean isEmpty() { return data.isEmpty(); }
    }

    /** 列属性：列号（从 1 起）→ 属性 */
    public static class ParsedCol {
        private final Map<Integer, Map<String, Object>> colProperty = new HashMap<>();

        public Map<Integer, Map<String, Object>> getColProperty() { return colProperty; }
    }

    /** 下拉列表的数据有效性 */
    public static class CellValidation {
        private final String sheetName;
        private String range;
        private String validation;

        public CellValidation(String sheetName) { this.sheetName = sheetName; }
        public void setRange(String range) { this.range = range; }
        public void setValidation(String validation) { this.validation = validation; }
    }

    private SharedStringsTable sst;
    private StylesTable stylesTable;
    private String sheetName;
    private ParsedRow row;
    private int rowCount;
    private boolean interrupt = true;
    private StringBuilder text = new StringBuilder();
    private int col;
    private XSSFDataType type;
    private short formatIndex;
    private String formatString;

    public abstract void handleRow(ParsedRow row);

    public void setSharedStringsTable(SharedStringsTable sst) { this.sst = sst; }
    public void setStylesTable(StylesTable stylesTable) { this.stylesTable = stylesTable; }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
        this.row = new ParsedRow(sheetName);
    }

    public String getSheetName() { return sheetName; }
    public int getRowCount() { return rowCount; }
    /** 读完一个表格后是否停止（不读后面的表格） */
    public boolean isInterrupt() { return interrupt; }
    public void setInterrupt(boolean interrupt) { this.interrupt = interrupt; }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attrs) throws SAXException {
        if ("dimension".equals(name)) {
            String ref = attrs.getValue("ref");
            rowCount = Integer.parseInt(ref.substring(ref.indexOf(':') + 1).replaceAll("[A-Za-z]", ""));
        } else if ("row".equals(name)) {
            row.setRowNum(Integer.parseInt(attrs.getValue("r")) - 1);
            row.setHideRow("1".equals(attrs.getValue("hidden")));
        } else if ("c".equals(name)) {
            col = new CellReference(attrs.getValue("r")).getCol();
            String t = attrs.getValue("t");
            String s = attrs.getValue("s");
            formatIndex = -1;
            formatString = null;
            type = "s".equals(t) ? XSSFDataType.SSTINDEX : "inlineStr".equals(t) ? XSSFDataType.INLINESTR
                    : "b".equals(t) ? XSSFDataType.BOOL : "e".equals(t) ? XSSFDataType.ERROR
                    : "str".equals(t) ? XSSFDataType.FORMULA : XSSFDataType.NUMBER;
            if (type == XSSFDataType.NUMBER && s != null && stylesTable != null) {
                XSSFCellStyle style = stylesTable.getStyleAt(Integer.parseInt(s));
                formatIndex = style.getDataFormat();
                formatString = style.getDataFormatString();
            }
        }
        text.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if ("c".equals(name)) {
            String v = text.toString();
            switch (type) {
                case SSTINDEX:
                    v = sst.getItemAt(Integer.parseInt(v.trim())).getString();
                    break;
                case BOOL:
                    v = v.startsWith("0") ? "FALSE" : "TRUE";
                    break;
                case NUMBER:
                    if (!v.isEmpty()) {
                        double n = Double.parseDouble(v);
                        if (formatString != null && DateUtil.isADateFormat(formatIndex, formatString)) {
                            Date d = DateUtil.getJavaDate(n);
                            v = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
                        } else {
                            v = new BigDecimal(Double.toString(n)).stripTrailingZeros().toPlainString();
                        }
                    }
                    break;
                default:
                    break;
            }
            v = v.trim();
            if (!v.isEmpty()) {
                row.getData().put(col, v);
                row.getTypes().put(col, type);
            }
        } else if ("row".equals(name)) {
            handleRow(row);
            row = new ParsedRow(sheetName);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        text.append(ch, start, length);
    }
}
