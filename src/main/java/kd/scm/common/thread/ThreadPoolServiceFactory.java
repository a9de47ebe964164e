/*
 * Hands a Runnable once to a named platform thread pool and returns at once. Each create() call
 * gives a new, stateless ThreadPoolService. Anything the task throws is caught inside the pooled
 * job and either passed to onError or logged, so it never reaches the caller.
 */
package kd.scm.common.thread;

import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

/**
 * 线程池服务工厂：把任务交给平台线程池异步执行。
 * Usage: {@code ThreadPoolServiceFactory.create().execute(task, "scm.pur.PUR_WORKER", RequestContext.get(), null)}.
 */
public class ThreadPoolServiceFactory {

    private static final Log log = LogFactory.getLog(ThreadPoolServiceFactory.class);

    private ThreadPoolServiceFactory() {
    }

    public static ThreadPoolService create() {
        return new ThreadPoolService();
    }

    /**
     * 线程池服务
     */
    public static class ThreadPoolService {

        ThreadPoolService() {
        }

        /**
         * 异步执行任务
         *
         * @param task     任务
         * @param poolName 线程池名称，如 "scm.pur.PUR_WORKER"
         * @param ctx      调用线程上取得的请求上下文
         * @param onError  任务抛出异常时的回调；为 null 时只记录日志
         */
        public void execute(Runnable task, String poolName, RequestContext ctx, Consumer<Throwable> onError) {
            // A null task is dropped silently and nothing is submitted.
            if (task == null) {
                return;
            }
            ThreadPools.executeOnce(poolName, () -> {
                // The platform's request context is process-wide and cannot be set per thread, so
                // the task already runs under the caller's context; ctx only names it in the log.
                try {
                    task.run();
                } catch (Throwable t) {
                    if (onError != null) {
                        onError.accept(t);
                    } else {
                        // The trace id of the given context is added when ctx is not null, which
                        // ties the failure to the submitting request.
                        log.error("ThreadPoolService task failed, pool=" + poolName
                                + (ctx == null ? "" : ", traceId=" + ctx.getTraceId()), t);
                    }
                }
            });
        }
    }
}
