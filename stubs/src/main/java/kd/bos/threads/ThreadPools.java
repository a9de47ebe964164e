// Stand-in for the host platform: named thread pools, here one shared executor of daemon threads.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadPools {
    private static final Log log = LogFactory.getLog(ThreadPools.class);
    private static final AtomicInteger THREAD_NO = new AtomicInteger();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "threadpools-" + THREAD_NO.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    /** Tasks queued or running. */
    private static final Object LOCK = new Object();
    private static int pending;

    private ThreadPools() {
    }

    /** Runs the task once on the shared executor; an exception it throws is logged. */
    public static void executeOnce(String poolName, Runnable task) {
        synchronized (LOCK) {
            pending++;
        }
        try {
            EXECUTOR.execute(() -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    log.error("task of pool " + poolName + " failed", t);
                } finally {
                    done();
                }
            });
        } catch (RuntimeException e) {
            done();
            throw e;
        }
    }

    /** Waits until no task is queued or running; false when millis pass first. */
    public static boolean awaitIdle(long millis) {
        long deadline = System.currentTimeMillis() + millis;
        synchronized (LOCK) {
            while (pending > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    LOCK.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return pending == 0;
                }
            }
            return true;
        }
    }

    private static void done() {
        synchronized (LOCK) {
            pending--;
            LOCK.notifyAll();
        }
    }
}
