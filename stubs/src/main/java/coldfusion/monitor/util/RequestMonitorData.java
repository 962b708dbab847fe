/*
 * Stand-in for the host server's RequestMonitorData: what the server's monitor records for the
 * current request. The stand-in monitors no request, so there is none.
 */
package coldfusion.monitor.util;

public class RequestMonitorData {

    public static RequestMonitorData getCurrent() {
        return null;
    }
}
