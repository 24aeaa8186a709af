/*
 * Streams one worksheet's XML through SAX callbacks and turns each row into a ParsedRow of cell
 * strings, data types and style info, which is handed to the subclass's handleRow. Per-cell state
 * (data type, format index and string, column index) is set when a cell element opens and read
 * when it closes, while lastContents gathers text between them. Column widths, the row count and
 * list-type data validations are also collected along the way, and at document end the validations
 * and any registered comments are passed to hooks. setSheetName must run before parsing because it
 * creates the row and column holders, and styled numbers and shared strings need the styles and
 * shared-strings tables set first.
 */
package kd.bos.nocode.restapi.service.impt;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.DecimalProp;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

@SdkPublic
public abstract class AbstractNoCodeSheetHandler extends SheetHandler {

	private static final int DATE_FORMAT_INDEX28 = 28;
	private static final int DATE_FORMAT_INDEX31 = 31;
	private static Log log = LogFactory.getLog(AbstractNoCodeSheetHandler.class);
	private static Pattern UpperCacePattern = Pattern.compile("[A-Z]");
	private static Pattern QuotationPattern = Pattern.compile("\"");
	// 特殊字符
	private static Pattern SpecCharPattern;
	/**
	 * Matches \p{C} characters (control, format, unassigned) that are not whitespace; every
	 * finished cell value is stripped of them.
	 */
	private static Pattern NotPrintCharPattern = Pattern.compile("[\\p{C}&&[^\\s]&&[^\n]&&[^\r][^\t]]");// 不可见字符

	// 货币千分位数字也会被格式化
	static {
		// Removes punctuation, currency signs, commas and spaces from a formatted number so it can
		// be parsed back, for example "1,234.50" becomes "1234.50".
		SpecCharPattern = Pattern.compile(
				"[\n`~!@#$^&*()+=|{}':;\',\\[\\]<>/?~！@#￥……&*（）+|{}【】‘；：”“’。， 、？]");
	}

	// 读取原始数字，不加千分位
	private Boolean readOriginalNum = false;

	/**
	 * When true, a styled number keeps its raw value instead of going through its display format.
	 */
	public void setReadOriginalNum(Boolean readOriginalNum) {
		this.readOriginalNum = readOriginalNum;
	}

	private SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat msdatetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
	private boolean interrupt = true;
	private boolean numberFormat = false;

	/**
	 * Table with the document's shared strings
	 */
	private SharedStringsTable sst;
	private StylesTable stylesTable;
	/** Formatter for formatting cell values as Strings */
	private final DataFormatter formatter = new DataFormatter();

	private String lastContents;
	/**
	 * Data type of the cell currently open; reset to NUMBER at each cell start, so a cell without
	 * a "t" attribute counts as a number.
	 */
	private XSSFDataType nextDataType = XSSFDataType.NUMBER;

	/**
	 * Zero-based column index of the current cell, used as the key in the row's data, type and
	 * style maps.
	 */
	private Integer index;
	private ParsedRow rowHolder;
	private ParsedCol colHolder;

	/** Format index and format string found in the style table */
	private short formatIndex;
	private String formatString;

	private Set<CellValidation> dataValidations = new HashSet<CellValidation>();
	private CellValidation currentValidation;
	/**
	 * 总行数
	 */
	private int rowCount;

	private Set<String> sheetNames = new HashSet<String>();
	/**
	 * 当前表格
	 */
	private String sheetName;

	/**
	 * Comments tables keyed by sheet name, filled through addSheetComments and delivered as a
	 * whole at endDocument.
	 */
	private Map<String, CommentsTable> sheetComments = new HashMap<>();

	@Override
	// xml解析，读属性
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if ("dimension".equals(name)) {
			// 获取行数
			String refdata = attributes.getValue("ref");
			// Takes the part after the colon and drops its letters, leaving the last row number:
			// "A1:D20" gives "D20" and then 20. A ref without a colon, such as "A1", gives 1.
			String rowCountStr = refdata.substring(refdata.indexOf(":") + 1, refdata.length()).toUpperCase();
			rowCountStr = UpperCacePattern.matcher(rowCountStr).replaceAll("");
			setRowCount(Integer.parseInt(rowCountStr));
		}
		if (name.equals("row")) {
			boolean hideRow = "1".equals(attributes.getValue("hidden"));
			getRowHolder().setHideRow(hideRow);
			// 获取行号: -1是因为索引从0开始
			getRowHolder().setRowNum(Integer.parseInt(attributes.getValue("r")) - 1);
		} else if ("col".equalsIgnoreCase(name)) {
			String width = attributes.getValue("width");
			String colNumMinStr = attributes.getValue("min");
			String colNumMaxStr = attributes.getValue("max");
			// Any non-numeric width, min or max skips the element. The range is clamped to 1
			// through the 2007 column limit, and each column in it gets its own map holding the
			// width text. These keys are one-based, unlike the cell index.
			if (NumberUtils.isParsable(width) && NumberUtils.isParsable(colNumMinStr)
					&& NumberUtils.isParsable(colNumMaxStr)) {
				int colNumMin = Math.max(Integer.parseInt(colNumMinStr), 1);
				int colNumMax = Math.min(Integer.parseInt(colNumMaxStr),
						SpreadsheetVersion.EXCEL2007.getMaxColumns());
				for (int i = colNumMin; i <= colNumMax; i++) {
					Map<String, Object> colProperty = new HashMap<String, Object>();
					colProperty.put("colWidth", width);
					getColHolder().getColProperty().put(i, colProperty);
				}
			}
		} else if (name.equals("c")) { // c => cell
			// Get the cell reference
			String coordinate = attributes.getValue("r");
			CellReference cellReference = new CellReference(coordinate);
			// CellReference turns "C5" into column 2.
			index = (int) cellReference.getCol();
			// Set up defaults.
			this.nextDataType = XSSFDataType.NUMBER;
			// Resets the format, because the previous cell's format would otherwise apply to this
			// one.
			this.formatIndex = -1;
			this.formatString = null;

			String cellType = attributes.getValue("t");
			String cellStyleStr = attributes.getValue("s");
			if ("b".equals(cellType))
				nextDataType = XSSFDataType.BOOL;
			else if ("e".equals(cellType))
				nextDataType = XSSFDataType.ERROR;
			else if ("inlineStr".equals(cellType))
				nextDataType = XSSFDataType.INLINESTR;
			else if ("s".equals(cellType))
				nextDataType = XSSFDataType.SSTINDEX;
			else if ("str".equals(cellType))
				nextDataType = XSSFDataType.FORMULA;
			else if (cellStyleStr != null) {
				// It's a number, but almost certainly one with a special style or format
				int styleIndex = Integer.parseInt(cellStyleStr);
				// Only numeric cells with an "s" attribute look up a style, which needs
				// stylesTable to be set. When the style has no format string, the built-in format
				// for that index is used.
				XSSFCellStyle style = stylesTable.getStyleAt(styleIndex);
				this.formatIndex = style.getDataFormat();
				this.formatString = style.getDataFormatString();
				if (this.formatString == null)
					this.formatString = BuiltinFormats.getBuiltinFormat(this.formatIndex);
			}
		} else if ("dataValidation".equalsIgnoreCase(name)) {
			// Only list validations are kept. Here the range comes from the sqref attribute, while
			// the list values arrive later in formula1.
			if ("list".equals(attributes.getValue("type"))) {
				currentValidation = new CellValidation(sheetName);
				currentValidation.setRange(attributes.getValue("sqref"));
			}
		} else if ("x14:dataValidation".equalsIgnoreCase(name)) {
			if ("list".equals(attributes.getValue("type"))) {
				// For the x14 form, the list arrives in xm:f and the range in xm:sqref, both read
				// as element text when those elements close.
				currentValidation = new CellValidation(sheetName);
			}
		}

		// Clear contents cache
		lastContents = "";
	}

	@Override
	// xml解析，读游标处属性
	public void endElement(String uri, String localName, String name) throws SAXException {
		boolean isDate = false;
		if ("formula1".equals(name)) {
			if (currentValidation != null) {
				// Quotes are removed and the text is trimmed, so "\"Yes,No\"" becomes Yes,No. An
				// empty list drops the validation. Either way the current validation is cleared.
				String validationStr = QuotationPattern.matcher(lastContents).replaceAll("").trim();
				if (!validationStr.isEmpty()) {
					currentValidation.setValidation(validationStr);
					dataValidations.add(currentValidation);
				}
				currentValidation = null;
			}
		} else if ("xm:f".equalsIgnoreCase(name)) {
			if (currentValidation != null) {
				currentValidation.setValidation(lastContents);
			}
		} else if ("x14:dataValidation".equalsIgnoreCase(name)) {
			if (currentValidation != null) {
				// endElement never clears lastContents, so at this point it still holds the text
				// of the last child opened, normally xm:sqref.
				currentValidation.setRange(lastContents);
				dataValidations.add(currentValidation);
				currentValidation = null;
			}
		} else if (name.equals("c")) { // c => cell
			// For a cell, lastContents holds only the text of its last child (the value, or the
			// inline text), because each element start clears it.
			switch (nextDataType) {
			case BOOL:
				char first = lastContents.charAt(0);
				// Any first character other than '0' counts as true.
				lastContents = (first == '0' ? "FALSE" : "TRUE");
				break;

			case ERROR:
				// An error value such as #DIV/0! becomes "ERROR:#DIV/0!" with the quotes kept.
				lastContents = "\"ERROR:" + lastContents + '"';
				break;

			case FORMULA:
				break;

			case INLINESTR:
				XSSFRichTextString rtsi = new XSSFRichTextString(lastContents);
				lastContents = rtsi.toString();
				break;

			case SSTINDEX:
				String sstIndex = lastContents;
				try {
					// The value is an index into the shared strings table, so "3" selects the
					// fourth entry. A non-numeric value is logged and left as it is.
					int idx = Integer.parseInt(sstIndex);
					RichTextString richTextString = sst.getItemAt(idx);
					String string = richTextString.getString();
					lastContents = (string == null ? "" : string);
				} catch (NumberFormatException ex) {
					log.debug("Failed to parse SST index '" + sstIndex + "': " + ex.toString());
				}
				break;

			case NUMBER:
				// A blank value is left blank, and the empty check below then skips the cell.
				if (StringUtils.isNotBlank(lastContents)) {
					double n = Double.parseDouble(lastContents);
					boolean isADateFormat = false;
					try {
						isADateFormat = DateUtil.isADateFormat(this.formatIndex, this.formatString);
					} catch (Exception e) {
						log.debug("this.formatIndex" + this.formatIndex + "-this.formatString:" + this.formatString);
						log.warn(e);
						throw e;
					}
					// Formats 28, 31 and 58 are also treated as dates, in addition to what
					// DateUtil recognises.
					if (isADateFormat || DATE_FORMAT_INDEX31 == this.formatIndex
							|| DATE_FORMAT_INDEX28 == this.formatIndex || 58 == this.formatIndex) {
						// Uses the 1900 date system, the default time zone and rounding to whole
						// seconds; a null result keeps the number text. For example, 1.5 becomes
						// 1900-01-01 12:00:00.
						Date date = DateUtil.getJavaDate(n, false, null, true);
						if (date == null) {
							lastContents = String.valueOf(n);
						} else {
							isDate = true;
							String timestamp = String.valueOf(date.getTime());
							// Whole-second times use the seconds pattern and any others get
							// milliseconds. The exact format yyyy\-mm\-dd keeps only the date.
							if (timestamp.endsWith("000")) {
								lastContents = datetimeFormat.format(date);
							} else {
								lastContents = msdatetimeFormat.format(date);
							}
							if (StringUtils.equals("yyyy\\-mm\\-dd", this.formatString)) {
								lastContents = new SimpleDateFormat("yyyy-MM-dd").format(date);
							}
						}
					} else {
						// 原始数字
						if (!this.readOriginalNum && this.formatIndex >= 0 && StringUtils.isNotBlank(this.formatString)) {
							// The number is first rendered as Excel would display it, then cleaned
							// and parsed back. With "#,##0.00", 1234.5 gives "1,234.50", which
							// becomes "1234.50" and then 1234.5. Percent text goes through
							// DecimalProp.percentToDoubleString.
							lastContents = formatter.formatRawCellContents(n, this.formatIndex, this.formatString);
							// Checked before cleaning, because the cleanup removes "/" and would
							// turn "1/2" into 12; fractions keep the raw value.
							boolean isFraction = lastContents != null && lastContents.contains("/");
							lastContents = SpecCharPattern.matcher(lastContents).replaceAll("");
							if (lastContents != null && lastContents.endsWith("%")) {
								lastContents = DecimalProp.percentToDoubleString(lastContents);
							}
							// Formats that show negatives in parentheses, such as "(1,234)", lose
							// the sign when cleaned, so the sign of the original value is put
							// back.
							boolean isNegative = n < 0;
							try {
								if (!isFraction) {
									n = Double.parseDouble(lastContents);
								}
							} catch (NumberFormatException e) {
								// If the cleaned text does not parse, n keeps its earlier value.
								log.debug("excel解析数字异常: {}", e.getMessage(), e);
							}
							if (isNegative && n >= 0) {
								n = -n;
							}
						}
						// Plain decimal text without trailing zeros or an exponent: 1234.50 gives
						// "1234.5", 100.0 gives "100" and 1.0E10 gives "10000000000".
						lastContents = new BigDecimal(Double.toString(n)).stripTrailingZeros().toPlainString();
					}
				}
				break;

			default:
				lastContents = "(TODO: Unexpected type: " + nextDataType + ")";
				break;
			}
			// 去除不可见字符
			lastContents = NotPrintCharPattern.matcher(lastContents).replaceAll("").trim();
			// After cleanup, an empty cell adds nothing to the row's data, type or style maps.
			if (lastContents.isEmpty()) {
				return;
			}
			// With the SetNULL option, the literal text NULL is stored as a null value.
			getRowHolder().getData().put(index, isAllowSetNULL() && "NULL".equals(lastContents) ? null : lastContents);
			getRowHolder().getTypes().put(index, nextDataType);
			// Style info records whether the value was turned into a date, and its format string
			// when one exists.
			JSONObject style = new JSONObject();
			style.put("isDate", isDate);
			if (StringUtils.isNotBlank(this.formatString)) {
				style.put("fmt", this.formatString);
			}
			getRowHolder().getStyles().put(index, style);
		} else if (name.equals("row")) { // row => 行的结束
			// A fresh ParsedRow replaces the one just handed over, so the subclass can keep the
			// old one.
			handleRow(getRowHolder());
			// 重置row_holder
			setRowHolder(new ParsedRow(sheetName));
		}
	}

	/**
	 * Get the options
	 * 
	 * @exclude
	 */
	@SdkInternal
	protected Map<String, Object> getOption() {
		// The default options are empty, so SetNULL stays off unless a subclass supplies options.
		return new HashMap<>();
	}

	// 选项 SetNULL 为 true 时，将值 NULL 设置为空
	private boolean isAllowSetNULL() {
		Map<String, Object> option = getOption();
		// Only Boolean.TRUE enables the option; a missing key or the string "true" does not.
		return option != null && Boolean.TRUE.equals(option.get("SetNULL"));
	}

	public abstract void handleRow(ParsedRow parsedRow);

	public void handleDataValidation(Set<CellValidation> dataValidations) {
	}

	public void handleSheetComments(Map<String, CommentsTable> sheetComments) {
	}

	@Override
	public void endDocument() throws SAXException {
		// 每一个sheet的最后一行处理完才会到这里来
		handleDataValidation(dataValidations);
		// Validations are cleared after delivery, while the comments map keeps its entries.
		dataValidations.clear();

		handleSheetComments(sheetComments);
	}

	public void addSheetComments(String sheetName, CommentsTable comments) {
		this.sheetComments.put(sheetName, comments);
	}

	@Override
	// 读字符
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may split one text node over several calls, so the pieces are appended.
		lastContents += new String(ch, start, length);
	}

	/**
	 * 是否中断解析
	 * 
	 * @exclude
	 */
	public boolean isInterrupt() {
		// Defaults to true until setInterrupt changes it.
		return this.interrupt;
	}

	/**
	 * 是否中断解析
	 * 
	 * @param interrupt true中断解析，false不中断
	 */
	@Override
	public void setInterrupt(boolean interrupt) {
		this.interrupt = interrupt;
	}

	public void setSharedStringsTable(SharedStringsTable sst) {
		this.sst = sst;
	}

	/**
	 * 获取样式表
	 * 
	 * @exclude
	 */
	@SdkInternal
	public StylesTable getStylesTable() {
		return stylesTable;
	}

	/**
	 * <p>
	 * set the styles
	 * </p>
	 * 
	 * @exclude
	 */
	@SdkInternal
	public void setStylesTable(StylesTable stylesTable) {
		this.stylesTable = stylesTable;
	}

	/**
	 * <p>
	 * get the shared String table
	 * </p>
	 * 
	 * @exclude
	 */
	@SdkInternal
	public SharedStringsTable getSharedStringsTable() {
		return sst;
	}

	/**
	 * Get the row holder.
	 *
	 * @exclude
	 * @return row holder
	 */
	@SdkInternal
	public ParsedRow getRowHolder() {
		return rowHolder;
	}

	/**
	 * Set row of data, attention you must set data after read one row. <br/>
	 *
	 * Notice: If you not set row of data, the data will be added to sheet as "Null"
	 * 
	 * @exclude
	 * @param holder
	 *            this contains all cell information of one row which just read
	 */
	@SdkInternal
	public void setRowHolder(ParsedRow holder) {
		this.rowHolder = holder;
	}

	/**
	 * Get the col holder.
	 *
	 * @exclude
	 * @return col holder
	 */
	@SdkInternal
	public ParsedCol getColHolder() {
		return colHolder;
	}

	@SdkInternal
	public void setColHolder(ParsedCol colHolder) {
		this.colHolder = colHolder;
	}

	/**
	 * Get the number format.
	 *
	 * @exclude
	 * @return true means return format alter, false means return raw data
	 */
	@SdkInternal
	public boolean isNumberFormat() {
		return numberFormat;
	}

	/**
	 * <p>
	 * Set the number format
	 * </p>
	 *
	 * @exclude
	 * @param numberFormat
	 *            true means return format alter, false means return raw data
	 */
	@SdkInternal
	public void setNumberFormat(boolean numberFormat) {
		this.numberFormat = numberFormat;
	}

	@Override
	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public Set<String> getSheetNames() {
		return sheetNames;
	}

	public void setSheetNames(Set<String> sheetName) {
		this.sheetNames = sheetName;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
		// Also starts fresh row and column holders tied to the new sheet name, which every later
		// row and col element relies on.
		rowHolder = new ParsedRow(sheetName);
		colHolder = new ParsedCol();
	}
}
