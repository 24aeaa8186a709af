// Stand-in for the platform's kd.bos.print.service.helper.ExportService: the print renderer; lays each bill's template
// controls out top to bottom (controls at one height on one line, a grid one line per row) and writes a PDF with PDFBox.
package kd.bos.print.service.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import kd.bos.db.DB;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.NoCodeHost;
import kd.bos.print.api.PrintContext;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.metedata.control.BaseControl;
import kd.bos.print.api.metedata.control.BaseDsControl;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.api.metedata.control.Paper;
import kd.bos.print.api.metedata.control.Text;
import kd.bos.print.api.metedata.control.grid.datagrid.DataGrid;
import kd.bos.print.api.metedata.control.grid.datagrid.DataGridCell;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.IPrintDataProvider;
import kd.bos.print.core.data.datasource.FormDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.execute.RuntimeModel;
import kd.bos.print.core.plugin.PrintPluginProxy;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

public abstract class ExportService {

    private static final float MM = 72f / 25.4f;
    private static final String[] CJK_FONTS = {"/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc",
            "/usr/share/fonts/opentype/noto/NotoSansCJK-Regular.ttc"};

    protected final String taskId;
    protected final String lang;

    protected ExportService(String taskId, String lang) {
        this.taskId = taskId;
        this.lang = lang;
    }

    public abstract void exportPdf(PrintWork work);

    protected abstract RuntimeModel loadR1Model(PrintJob job);

    protected PrintPluginProxy buildPrintPluginProxy(PrintJob job) {
        return new PrintPluginProxy(job.getFormId());
    }

    /** 每个打印任务导出一个 PDF（每张单据另起一页），存入文件服务并记入任务结果 */
    protected void doExport(List<PrintJob> jobs, String expType) {
        PrintContext.get().setLang(lang);
        PrtTaskResult result = PrtTaskResultServiceHelper.getPrtResult(taskId);
        for (PrintJob job : jobs) {
            RuntimeModel model = loadR1Model(job);
            byte[] pdf = render(model);
            String attachId = String.valueOf(DB.genLongId("t_svc_printattach"));
            String name = model.getPdfName() + ".pdf";
            String path = "print/" + taskId + "/" + attachId + "/" + name;
            FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, new ByteArrayInputStream(pdf)));
            result.getAttach().add(new PrtTaskResult.Attach(attachId, name, path));
        }
    }

    private byte[] render(RuntimeModel model) {
        PrintMetadata metadata = model.getReportModel().getMetadata();
        try (PDDocument doc = new PDDocument(); TrueTypeCollection ttc = cjkFonts()) {
            PDFont font = font(doc, ttc);
            for (Object pkId : model.getPkIds()) {
                Writer writer = new Writer(doc, font, metadata.getPaper());
                Map<String, List<DataRowSet>> data = loadData(model, pkId);
                for (List<Control> page : metadata.getPages()) {
                    renderPage(writer, page, data);
                }
                writer.close();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** 各数据源（主数据源及其分录数据源）这张单据的行 */
    private Map<String, List<DataRowSet>> loadData(RuntimeModel model, Object pkId) {
        IPrintDataProvider provider = model.getDataProvider();
        Map<String, List<DataRowSet>> data = new LinkedHashMap<>();
        for (PrtDataSource ds : model.getDataSources().values()) {
            ds.setPkId(pkId);
            data.put(ds.getDsName(), provider.loadData(ds));
            if (ds instanceof FormDataSource) {
                for (PrtDataSource child : ((FormDataSource) ds).getChildDs()) {
                    child.setPkId(pkId);
                    data.put(child.getDsName(), provider.loadData(child));
                }
            }
        }
        return data;
    }

    private void renderPage(Writer writer, List<Control> page, Map<String, List<DataRowSet>> data) throws IOException {
        Set<String> gridIds = new HashSet<>();
        Map<String, List<DataGridCell>> gridCells = new LinkedHashMap<>();
        for (Control control : page) {
            if (control instanceof DataGrid) {
                gridIds.add(control.getId());
            } else if (control instanceof DataGridCell) {
                gridCells.computeIfAbsent(control.getParentId(), k -> new ArrayList<>()).add((DataGridCell) control);
            }
        }
        for (Control control : page) {
            if (control instanceof DataGrid) {
                renderGrid(writer, (DataGrid) control, gridCells.getOrDefault(control.getId(), new ArrayList<>()), data);
            } else if (control instanceof Text && !(control instanceof DataGridCell) && !gridIds.contains(control.getParentId())
                    && !"Entry".equals(((Text) control).getDsType())) {
                Text text = (Text) control;
                writer.text(number(text.getY()), fontSize(text), text(text, row(data, text.getDataSource(), 0)));
            }
        }
    }

    private void renderGrid(Writer writer, DataGrid grid, List<DataGridCell> cells, Map<String, List<DataRowSet>> data)
            throws IOException {
        Map<String, List<DataGridCell>> rows = new LinkedHashMap<>();
        cells.forEach(cell -> rows.computeIfAbsent(cell.getRowId(), k -> new ArrayList<>()).add(cell));
        List<DataRowSet> entryRows = data.getOrDefault(grid.getDataSource(), new ArrayList<>());
        for (List<DataGridCell> row : rows.values()) {
            boolean detail = !"Header".equalsIgnoreCase(row.get(0).getCellType());
            for (int index = 0; index < (detail ? entryRows.size() : 1); index++) {
                StringBuilder line = new StringBuilder();
                for (DataGridCell cell : row) {
                    line.append(line.length() > 0 ? " | " : "").append(text(cell, detail ? entryRows.get(index) : null));
                }
                writer.text(-1, fontSize(row.get(0)), line.toString());
            }
        }
    }

    private DataRowSet row(Map<String, List<DataRowSet>> data, String ds, int index) {
        List<DataRowSet> rows = ds == null ? null : data.get(ds);
        return rows == null || rows.size() <= index ? null : rows.get(index);
    }

    private String text(BaseDsControl control, DataRowSet row) {
        if (control.getBindField() == null || control.getBindField().isEmpty()) {
            String view = control instanceof Text ? ((Text) control).getViewText() : null;
            return view != null ? view : control.getBindText() == null ? "" : String.valueOf(control.getBindText().getLocaleValue());
        }
        Field field = row == null ? null : row.get(control.getBindField());
        return field == null ? "" : field.getDisplayVal();
    }

    private float fontSize(Text text) {
        Integer size = text.getFontSize() == null ? null : text.getFontSize().getLocaleValue();
        return size == null || size <= 0 ? 10f : size;
    }

    private static double number(LocaleValue<Number> value) {
        Number number = value == null ? null : value.getLocaleValue();
        return number == null ? -1 : number.doubleValue();
    }

    private TrueTypeCollection cjkFonts() throws IOException {
        String path = NoCodeHost.setting("NOCODE_PRINT_FONT", null);
        for (String candidate : path != null ? new String[]{path} : CJK_FONTS) {
            if (new File(candidate).isFile() && candidate.endsWith(".ttc")) {
                return new TrueTypeCollection(new File(candidate));
            }
        }
        return null;
    }

    private PDFont font(PDDocument doc, TrueTypeCollection ttc) throws IOException {
        if (ttc == null) {
            return PDType1Font.HELVETICA;
        }
        TrueTypeFont[] first = new TrueTypeFont[1];
        ttc.processAllFonts(ttf -> {
            if (first[0] == null) {
                first[0] = ttf;
            }
        });
        return PDType0Font.load(doc, first[0], true);
    }

    /** 自上而下逐行写出，同一高度的控件写在一行；写满一页另起一页 */
    private static class Writer {
        private final PDDocument doc;
        private final PDFont font;
        private final PDRectangle size;
        private final float left;
        private final float top;
        private final float bottom;
        private PDPageContentStream stream;
        private float cursor;
        private double lastY = -2;
        private StringBuilder line = new StringBuilder();
        private float lineSize;

        Writer(PDDocument doc, PDFont font, Paper paper) {
            this.doc = doc;
            this.font = font;
            this.size = new PDRectangle(mm(paper.getWidth(), 210), mm(paper.getHeight(), 297));
            this.left = mm(paper.getMarginLeft(), 10);
            this.top = mm(paper.getMarginTop(), 10);
            this.bottom = mm(paper.getMarginBottom(), 10);
        }

        private static float mm(Number value, float defaultValue) {
            return (value == null ? defaultValue : value.floatValue()) * MM;
        }

        void text(double y, float fontSize, String text) throws IOException {
            if (y < 0 || y != lastY) {
                flush();
            }
            line.append(line.length() > 0 ? "  " : "").append(text);
            lineSize = Math.max(lineSize, fontSize);
            lastY = y;
        }

        private void flush() throws IOException {
            if (line.length() == 0) {
                return;
            }
            if (stream == null || cursor - lineSize * 1.4f < bottom) {
                newPage();
            }
            cursor -= lineSize * 1.4f;
            stream.beginText();
            stream.setFont(font, lineSize);
            stream.newLineAtOffset(left, cursor);
            stream.showText(printable(line.toString()));
            stream.endText();
            line = new StringBuilder();
            lineSize = 0;
        }

        private String printable(String text) throws IOException {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                String ch = new String(Character.toChars(cp));
                try {
                    font.encode(ch);
                    out.append(ch);
                } catch (IllegalArgumentException e) {
                    out.append('?');
                }
                i += Character.charCount(cp);
            }
            return out.toString();
        }

        private void newPage() throws IOException {
            if (stream != null) {
                stream.close();
            }
            PDPage page = new PDPage(size);
            doc.addPage(page);
            stream = new PDPageContentStream(doc, page);
            cursor = size.getHeight() - top;
        }

        void close() throws IOException {
            flush();
            if (stream == null) {
                newPage();
            }
            stream.close();
        }
    }
}
