// Stand-in for the platform's kd.bos.print.api.metedata.control.prop.Border: border width, style and colour.
package kd.bos.print.api.metedata.control.prop;

public class Border {
    private final BorderProp<Number> width = new BorderProp<>();
    private final BorderProp<String> style = new BorderProp<>();
    private final BorderProp<String> color = new BorderProp<>();

    public static Border newDefault() {
        return new Border();
    }

    public BorderProp<Number> getWidth() { return width; }
    public BorderProp<String> getStyle() { return style; }
    public BorderProp<String> getColor() { return color; }
}
