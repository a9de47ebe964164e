// Stand-in for the host platform: the business log, writing to System.err.
package kd.bos.logging;

public final class BizLog {
    private BizLog() {
    }

    public static void log(String msg) {
        System.err.println("BIZ - " + msg);
    }
}
