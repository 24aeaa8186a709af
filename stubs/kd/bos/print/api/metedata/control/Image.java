// Stand-in for the platform's kd.bos.print.api.metedata.control.Image: an image control.
package kd.bos.print.api.metedata.control;

public class Image extends BaseDsControl {
    private String bindType;

    public String getBindType() { return bindType; }
    public void setBindType(String bindType) { this.bindType = bindType; }
}
