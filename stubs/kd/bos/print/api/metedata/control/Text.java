// Stand-in for the platform's kd.bos.print.api.metedata.control.Text: a text control (static text or a bound field).
package kd.bos.print.api.metedata.control;

import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.control.prop.Border;
import kd.bos.print.api.metedata.control.prop.Padding;
import kd.bos.print.api.metedata.control.support.IBorderSupport;

public class Text extends BaseDsControl implements IBorderSupport {
    private String viewText;
    private LocaleValue<Integer> fontSize;
    private LocaleValue<String> fontName;
    private LocaleValue<Boolean> bold;
    private LocaleValue<Boolean> underLine;
    private LocaleValue<Boolean> italic;
    private LocaleValue<Boolean> strike;
    private LocaleValue<String> horAlignment;
    private LocaleValue<String> verAlignment;
    private String textOverFlow;
    private LocaleValue<Padding> padding;
    private LocaleValue<String> foreColor;
    private LocaleValue<String> backColor;
    private LocaleValue<Border> border;

    public String getViewText() { return viewText; }
    public void setViewText(String viewText) { this.viewText = viewText; }
    public LocaleValue<Integer> getFontSize() { return fontSize; }
    public void setFontSize(LocaleValue<Integer> fontSize) { this.fontSize = fontSize; }
    public void setFontName(LocaleValue<String> fontName) { this.fontName = fontName; }
    public void setBold(LocaleValue<Boolean> bold) { this.bold = bold; }
    public void setUnderLine(LocaleValue<Boolean> underLine) { this.underLine = underLine; }
    public void setItalic(LocaleValue<Boolean> italic) { this.italic = italic; }
    public void setStrike(LocaleValue<Boolean> strike) { this.strike = strike; }
    public void setHorAlignment(LocaleValue<String> horAlignment) { this.horAlignment = horAlignment; }
    public void setVerAlignment(LocaleValue<String> verAlignment) { this.verAlignment = verAlignment; }
    public void setTextOverFlow(String textOverFlow) { this.textOverFlow = textOverFlow; }
    public void setPadding(LocaleValue<Padding> padding) { this.padding = padding; }
    public void setForeColor(LocaleValue<String> foreColor) { this.foreColor = foreColor; }
    public void setBackColor(LocaleValue<String> backColor) { this.backColor = backColor; }

    @Override
    public LocaleValue<Border> getBorder() { return border; }

    @Override
    public void setBorder(LocaleValue<Border> border) { this.border = border; }
}
