// Stand-in for the platform's kd.bos.threads.ThreadPools: named thread pools (plain JDK executors, daemon threads).
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    private ThreadPools() {
    }

    public static ExecutorService newExecutorService(String name, int size) {
        return newCachedExecutorService(name, size, size);
    }

    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        AtomicInteger n = new AtomicInteger();
        ThreadPoolExecutor pool = new ThreadPoolExecutor(maxSize, maxSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        }) {
            /** A task runs as the request that gave it (a copy of its context), as the platform's pools do. */
            @Override
            public void execute(Runnable command) {
                kd.bos.context.RequestContext rc = kd.bos.context.RequestContext.get();
                super.execute(() -> {
                    kd.bos.context.RequestContext.copyAndSet(rc);
                    command.run();
                });
            }
        };
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(newCachedExecutorService(name, coreSize, maxSize));
    }

    /** Runs the task once on a thread of its own (as the request that gave it). */
    public static void executeOnce(String name, Runnable task) {
        newExecutorService(name, 1).execute(task);
    }
}
