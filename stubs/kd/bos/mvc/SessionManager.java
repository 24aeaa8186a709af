// Stand-in for the platform's kd.bos.mvc.SessionManager: the thread's session (one in-process session per thread).
package kd.bos.mvc;

public class SessionManager {

    private static final ThreadLocal<SessionManager> CURRENT = ThreadLocal.withInitial(SessionManager::new);

    private boolean requestThread;

    public static SessionManager getCurrent() {
        return CURRENT.get();
    }

    public void setRequestThread(boolean requestThread) {
        this.requestThread = requestThread;
    }
}
