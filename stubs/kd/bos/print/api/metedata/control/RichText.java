// Stand-in for the platform's kd.bos.print.api.metedata.control.RichText: a rich text control.
package kd.bos.print.api.metedata.control;

import kd.bos.print.api.metedata.LocaleValue;

public class RichText extends BaseDsControl {
    private LocaleValue<String> fontName;

    public void setFontName(LocaleValue<String> fontName) { this.fontName = fontName; }
}
