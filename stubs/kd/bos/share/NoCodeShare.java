// Stand-in for the platform's kd.bos.share.NoCodeShare: one share of a page: its URL, context and validity.
package kd.bos.share;

public class NoCodeShare {

    private String id;
    private String url;
    private String context;
    private long shareTime;
    private long expireTime;
    private String state = "0";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public long getShareTime() {
        return shareTime;
    }

    public void setShareTime(long shareTime) {
        this.shareTime = shareTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /** Not revoked and not expired. */
    public boolean isValid() {
        return "0".equals(state) && expireTime > System.currentTimeMillis();
    }
}
