// Stand-in for the host platform: the business log, writing to System.err when info lines are on.
package kd.bos.logging;

public final class BizLog {
    private BizLog() {
    }

    /** Written only when system property kd.log.info is "true", like info lines. */
    public static void log(String msg) {
        if (Boolean.getBoolean("kd.log.info")) {
            System.err.println("BIZ - " + msg);
        }
    }
}
