// Stand-in for the platform's kd.bos.web.actions.export.ExportSheetStyle: the cell styles of an exported sheet.
package kd.bos.web.actions.export;

import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

public class ExportSheetStyle {

    private final CellStyle title;
    private final CellStyle titleMustInput;
    private final CellStyle text;
    private final CellStyle textHighLight;
    private final CellStyle date;
    private final CellStyle datetime;

    public ExportSheetStyle(Workbook wb) {
        title = wb.createCellStyle();
        Font bold = wb.createFont();
        bold.setBold(true);
        title.setFont(bold);
        titleMustInput = wb.createCellStyle();
        Font red = wb.createFont();
        red.setBold(true);
        red.setColor(IndexedColors.RED.getIndex());
        titleMustInput.setFont(red);
        text = wb.createCellStyle();
        text.setDataFormat(wb.createDataFormat().getFormat("@"));
        textHighLight = wb.createCellStyle();
        textHighLight.cloneStyleFrom(text);
        textHighLight.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        textHighLight.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        date = wb.createCellStyle();
        date.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
        datetime = wb.createCellStyle();
        datetime.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
    }

    public CellStyle getTitleStyle() { return title; }
    public CellStyle getTitleMustInputStyle() { return titleMustInput; }
    public CellStyle getTextStyle() { return text; }
    public CellStyle getTextHighLightStyle() { return textHighLight; }
    public CellStyle getDateStyle() { return date; }
    public CellStyle getDatetimeStyle() { return datetime; }

    /** 按精度的数字格式 */
    public CellStyle getDecimalStyle(Workbook wb, Map<String, Integer> format) {
        int scale = format == null || format.get("precision") == null ? 2 : format.get("precision");
        CellStyle style = wb.createCellStyle();
        style.setDataFormat(wb.createDataFormat().getFormat(scale > 0 ? "0." + "0".repeat(scale) : "0"));
        return style;
    }
}
