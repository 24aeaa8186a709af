// Stand-in for the platform's kd.bos.workflow.api.MessageRequestInfo: a page of a user's messages.
package kd.bos.workflow.api;

public class MessageRequestInfo {

    private long userId;
    private int start;
    private int limit;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
