// Stand-in for the platform's kd.bos.print.core.plugin.PrintPluginProxy: the print plug-ins of a form (none in the stand-in).
package kd.bos.print.core.plugin;

public class PrintPluginProxy {
    private final String formId;

    public PrintPluginProxy(String formId) {
        this.formId = formId;
    }

    public String getFormId() { return formId; }
}
