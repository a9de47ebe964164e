/*
 * Logs an exception at error level with its stack trace under a fixed tag. It neither rethrows nor
 * stores anything.
 */
package kd.scm.common.store;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 异常数据追踪
 */
public class SRMStoreExceptionTraceHelper {

    private static final Log log = LogFactory.getLog(SRMStoreExceptionTraceHelper.class);

    /**
     * Records the exception with its stack trace in the log; the caller goes on with its default.
     */
    public static void saveExceptionData(Exception exception) {
        log.error("SRMStoreExceptionTrace", exception);
    }
}
