// Stand-in for the platform's kd.bos.print.api.metedata.control.Paper: paper size and margins (mm).
package kd.bos.print.api.metedata.control;

public class Paper extends Control {
    private String paperType;
    private Number width;
    private Number height;
    private Number marginTop;
    private Number marginBottom;
    private Number marginLeft;
    private Number marginRight;
    private boolean showWaterMark;
    private String paperDirection;
    private boolean verticalEconomize;
    private boolean splicePrint;

    public void setPaperType(String paperType) { this.paperType = paperType; }
    public Number getWidth() { return width; }
    public void setWidth(Number width) { this.width = width; }
    public Number getHeight() { return height; }
    public void setHeight(Number height) { this.height = height; }
    public Number getMarginTop() { return marginTop; }
    public void setMarginTop(Number marginTop) { this.marginTop = marginTop; }
    public Number getMarginBottom() { return marginBottom; }
    public void setMarginBottom(Number marginBottom) { this.marginBottom = marginBottom; }
    public Number getMarginLeft() { return marginLeft; }
    public void setMarginLeft(Number marginLeft) { this.marginLeft = marginLeft; }
    public Number getMarginRight() { return marginRight; }
    public void setMarginRight(Number marginRight) { this.marginRight = marginRight; }
    public void setShowWaterMark(boolean showWaterMark) { this.showWaterMark = showWaterMark; }
    public void setPaperDirection(String paperDirection) { this.paperDirection = paperDirection; }
    public void setVerticalEconomize(boolean verticalEconomize) { this.verticalEconomize = verticalEconomize; }
    public boolean isSplicePrint() { return splicePrint; }
}
