// Stand-in for the platform's kd.bos.print.api.metedata.control.support.IBorderSupport: a control with a border.
package kd.bos.print.api.metedata.control.support;

import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.control.prop.Border;

public interface IBorderSupport {
    LocaleValue<Border> getBorder();

    void setBorder(LocaleValue<Border> border);
}
