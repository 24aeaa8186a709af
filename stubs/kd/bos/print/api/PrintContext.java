// Stand-in for the platform's kd.bos.print.api.PrintContext: the current print's language.
package kd.bos.print.api;

public class PrintContext {

    private static final ThreadLocal<PrintContext> CURRENT = ThreadLocal.withInitial(PrintContext::new);

    private String lang = "zh_CN";

    public static PrintContext get() {
        return CURRENT.get();
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
