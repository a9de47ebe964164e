// Stand-in for the host platform: the server time service.
package kd.bos.servicehelper;

import java.util.Date;

public final class TimeServiceHelper {
    private TimeServiceHelper() {
    }

    /**
     * Local JVM clock here, not the server's time.
     */
    public static Date now() {
        return new Date();
    }
}
