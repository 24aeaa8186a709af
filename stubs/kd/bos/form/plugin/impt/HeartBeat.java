// Stand-in for the platform's kd.bos.form.plugin.impt.HeartBeat: the parsing thread's heartbeat; times out after ten minutes without one.
package kd.bos.form.plugin.impt;

public class HeartBeat {

    private static final long TIMEOUT = 10 * 60 * 1000L;

    private volatile long last = System.currentTimeMillis();

    public void refresh() {
        last = System.currentTimeMillis();
    }

    public boolean isTimeOut() {
        return System.currentTimeMillis() - last > TIMEOUT;
    }
}
