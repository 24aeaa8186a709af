// Stand-in for the platform's kd.bos.print.api.metedata.control.BaseControl: a placed control (position and size).
package kd.bos.print.api.metedata.control;

import kd.bos.print.api.metedata.LocaleValue;

public abstract class BaseControl extends Control {
    private LocaleValue<Number> x;
    private LocaleValue<Number> y;
    private LocaleValue<Number> width;
    private LocaleValue<Number> height;

    public LocaleValue<Number> getX() { return x; }
    public void setX(LocaleValue<Number> x) { this.x = x; }
    public LocaleValue<Number> getY() { return y; }
    public void setY(LocaleValue<Number> y) { this.y = y; }
    public LocaleValue<Number> getWidth() { return width; }
    public void setWidth(LocaleValue<Number> width) { this.width = width; }
    public LocaleValue<Number> getHeight() { return height; }
    public void setHeight(LocaleValue<Number> height) { this.height = height; }
}
