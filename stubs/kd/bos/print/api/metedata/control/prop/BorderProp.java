// Stand-in for the platform's kd.bos.print.api.metedata.control.prop.BorderProp: a value per border side.
package kd.bos.print.api.metedata.control.prop;

public class BorderProp<T> {
    private T top;
    private T right;
    private T bottom;
    private T left;

    public void setTop(T top) { this.top = top; }
    public void setRight(T right) { this.right = right; }
    public void setBottom(T bottom) { this.bottom = bottom; }
    public void setLeft(T left) { this.left = left; }
}
