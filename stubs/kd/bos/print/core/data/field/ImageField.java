// Stand-in for the platform's kd.bos.print.core.data.field.ImageField: an image by URL.
package kd.bos.print.core.data.field;

public class ImageField extends Field {
    public ImageField(String url) {
        super(url);
    }
}
