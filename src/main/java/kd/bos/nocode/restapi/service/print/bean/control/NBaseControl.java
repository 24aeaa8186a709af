/*
 * Holds the shared look and placement of a printed control: size, width, height, row margin, shown
 * text, a bound field with its data source and source type, font, four style flags, colours,
 * alignment, margins, padding, border and a title flag. It extends NControl and is itself extended
 * by NDataGrid, NDataRow, NFooter and NImage, so those types get all of these fields. None of the
 * fields declared here carries a FieldType marker.
 */
package kd.bos.nocode.restapi.service.print.bean.control;

public class NBaseControl extends NControl {
	/**
	 * The numeric sizes use Number, so each stays null until set and can hold any numeric subtype.
	 */
	private Number size;
	private Number height;
	private Number width;
	private Number rowMargin;
	// 显示文本
	private String viewText = "";
	private String bindField;
	private String dataSource;
	/**
	 * Kept next to dataSource; both are plain strings, and nothing here checks their values.
	 */
	private String dsType;
	// 字体样式
	private String fontName;
	private Number fontSize;
	/**
	 * The four style flags are primitives, so they default to false and can never be null.
	 */
	private boolean bold;
	private boolean italic;
	private boolean underLine;
	private boolean strike;
	private String foreColor;
	private String backColor;
	// 相对单元格位置
	private String horAlignment;
	private String verAlignment;
	private String titleMargin;
	private String padding;
	private String border;
	/**
	 * Because the field is named isTitle, its accessors become isIsTitle and setIsTitle; JavaBeans
	 * naming rules therefore still map them to a property called isTitle.
	 */
	private boolean isTitle;

	public Number getSize() {
		return size;
	}

	public void setSize(Number size) {
		this.size = size;
	}

	public Number getHeight() {
		return height;
	}

	public void setHeight(Number height) {
		this.height = height;
	}

	public Number getWidth() {
		return width;
	}

	public void setWidth(Number width) {
		this.width = width;
	}

	public String getViewText() {
		return viewText;
	}

	public void setViewText(String viewText) {
		this.viewText = viewText;
	}

	public String getBindField() {
		return bindField;
	}

	public void setBindField(String bindField) {
		this.bindField = bindField;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public Number getFontSize() {
		return fontSize;
	}

	public void setFontSize(Number fontSize) {
		this.fontSize = fontSize;
	}

	public boolean isBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public boolean isUnderLine() {
		return underLine;
	}

	public void setUnderLine(boolean underLine) {
		this.underLine = underLine;
	}

	public boolean isStrike() {
		return strike;
	}

	public void setStrike(boolean strike) {
		this.strike = strike;
	}

	public String getForeColor() {
		return foreColor;
	}

	public void setForeColor(String foreColor) {
		this.foreColor = foreColor;
	}

	public String getHorAlignment() {
		return horAlignment;
	}

	public void setHorAlignment(String horAlignment) {
		this.horAlignment = horAlignment;
	}

	public String getVerAlignment() {
		return verAlignment;
	}

	public void setVerAlignment(String verAlignment) {
		this.verAlignment = verAlignment;
	}

	public Number getRowMargin() {
		return rowMargin;
	}

	public void setRowMargin(Number rowMargin) {
		this.rowMargin = rowMargin;
	}

	public String getTitleMargin() {
		return titleMargin;
	}

	public void setTitleMargin(String titleMargin) {
		this.titleMargin = titleMargin;
	}

	public String getPadding() {
		return padding;
	}

	public void setPadding(String padding) {
		this.padding = padding;
	}

	public String getBorder() {
		return border;
	}

	public void setBorder(String border) {
		this.border = border;
	}

	public String getBackColor() {
		return backColor;
	}

	public void setBackColor(String backColor) {
		this.backColor = backColor;
	}

	public boolean isIsTitle() {
		return isTitle;
	}

	public void setIsTitle(boolean title) {
		this.isTitle = title;
	}

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getDsType() {
        return dsType;
    }

    public void setDsType(String dsType) {
        this.dsType = dsType;
    }
}
