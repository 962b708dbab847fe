/*
 * Stand-in for the host server's RequestMonitorData: what the server's
 * monitor records for the current request. The stand-in's monitor records nothing, so a thread
 * has none unless one is set.
 */
package coldfusion.monitor.util;

public class RequestMonitorData {

    private static final ThreadLocal<RequestMonitorData> CURRENT = new ThreadLocal<>();

    public static RequestMonitorData getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(RequestMonitorData data) {
        CURRENT.set(data);
    }
}
