// Stand-in for the platform's kd.bos.print.api.metedata.control.prop.Padding: a control's padding.
package kd.bos.print.api.metedata.control.prop;

public class Padding {
    private Number top;
    private Number right;
    private Number bottom;
    private Number left;

    public void setTop(Number top) { this.top = top; }
    public void setRight(Number right) { this.right = right; }
    public void setBottom(Number bottom) { this.bottom = bottom; }
    public void setLeft(Number left) { this.left = left; }
}
