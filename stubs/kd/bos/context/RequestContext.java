// Stand-in for the platform's kd.bos.context.RequestContext: who the current request runs as (thread-bound);
// by default the administrator and root organisation that the stand-in seeds (stubs/kd/bos/entity/entities.json).
package kd.bos.context;

public class RequestContext {

    /** The seeded administrator (bos_user) and root organisation (bos_adminorg). */
    public static final long ADMIN_USER_ID = 1L;
    public static final long ROOT_ORG_ID = 100000L;

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId = ADMIN_USER_ID;
    private long orgId = ROOT_ORG_ID;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /** 租户：主机设置 NOCODE_TENANT，缺省 default */
    public String getTenantId() {
        return kd.bos.host.NoCodeHost.setting("NOCODE_TENANT", "default");
    }

    /** The current context (created for the thread when missing). */
    public static RequestContext getOrCreate() {
        return CURRENT.get();
    }

    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    /** 在本线程用一份副本 */
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = new RequestContext();
        copy.currUserId = rc.currUserId;
        copy.orgId = rc.orgId;
        CURRENT.set(copy);
        return copy;
    }

    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.get();
    }

    /** 账套：主机设置 NOCODE_ACCOUNT，缺省 default */
    public String getAccountId() {
        return kd.bos.host.NoCodeHost.setting("NOCODE_ACCOUNT", "default");
    }

    /** The request's trace id: the thread's own. */
    public String getTraceId() {
        return Long.toHexString(Thread.currentThread().getId());
    }

    /** The browser of the request: not known to the stand-in. */
    public String getUserAgent() {
        return "";
    }

    public String getTenantCode() {
        return getTenantId();
    }

    /** 本服务的地址（含上下文路径） */
    public String getClientFullContextPath() {
        return "http://127.0.0.1:" + kd.bos.host.NoCodeHost.setting("NOCODE_HTTP_PORT", "8090") + "/nocode/";
    }
}
