// Stand-in for the platform's kd.bos.impt.ExcelReader: drives a SheetHandler over each sheet of an xlsx with POI's streaming reader.
package kd.bos.impt;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.xml.sax.XMLReader;

import kd.bos.exception.KDException;

public class ExcelReader {

    public void read(InputStream in, SheetHandler handler) throws Exception {
        read(in, handler, true);
    }

    /** @param stopAtData 是否在 handler 要求中断时停止读后面的表格 */
    public void read(InputStream in, SheetHandler handler, boolean stopAtData) throws Exception {
        try (OPCPackage pkg = OPCPackage.open(in)) {
            XSSFReader reader = new XSSFReader(pkg);
            reader.setUseReadOnlySharedStringsTable(false);
            SharedStringsTable sst = (SharedStringsTable) reader.getSharedStringsTable();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            XMLReader parser = factory.newSAXParser().getXMLReader();
            parser.setContentHandler(handler);
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
            while (sheets.hasNext()) {
                try (InputStream sheet = sheets.next()) {
                    handler.setSheetName(sheets.getSheetName());
                    handler.setSharedStringsTable(sst);
                    handler.setStylesTable(reader.getStylesTable());
                    parser.parse(new org.xml.sax.InputSource(sheet));
                } catch (KDException e) {
                    // 处理方要求不再读本表格
                    if (e.getErrorCode() == null || !"NEXT_SHEET".equals(e.getErrorCode().getCode())) {
                        throw e;
                    }
                }
                if (stopAtData && handler.isInterrupt()) {
                    break;
                }
            }
        }
    }
}
