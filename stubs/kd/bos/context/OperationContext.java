// Stand-in for the platform's kd.bos.context.OperationContext: the thread's current operation (app, form, operation key).
package kd.bos.context;

public class OperationContext {

    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

    private String appId;
    private String formId;
    private String formName;
    private String opKey;

    public static void set(OperationContext oc) {
        CURRENT.set(oc);
    }

    public void setAppId(String appId) { this.appId = appId; }
    public void setFormId(String formId) { this.formId = formId; }
    public void setFormName(String formName) { this.formName = formName; }
    public void setOpKey(String opKey) { this.opKey = opKey; }
}
