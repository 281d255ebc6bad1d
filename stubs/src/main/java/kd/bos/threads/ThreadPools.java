/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Makes thread pools and runs one-off background work, on daemon threads of this process.
 * {@link #awaitOnceTasks} lets the runner and tests wait for background work to finish.
 */
public class ThreadPools {

    private static final Log LOGGER = LogFactory.getLog(ThreadPools.class);

    private static final ExecutorService ONCE = Executors.newCachedThreadPool(factory("once"));

    private static final List<Future<?>> ONCE_TASKS = new ArrayList<>();

    private ThreadPools() {
    }

    static ThreadFactory factory(String name) {
        AtomicInteger seq = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    /** Wraps work so that it runs under the given request context and logs what it throws. */
    static Runnable withContext(Runnable task, RequestContext ctx) {
        return () -> {
            RequestContext before = RequestContext.get();
            RequestContext.set(ctx);
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                LOGGER.error("background work failed", e);
                throw e;
            } finally {
                RequestContext.set(before);
            }
        };
    }

    public static ThreadPool newFixedThreadPool(String name, int size, String appName) {
        return newFixedThreadPool(name, size);
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name, Executors.newFixedThreadPool(Math.max(1, size), factory(name)));
    }

    /** A pool of coreSize threads that grows to maxSize while work waits (unbounded queue). */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize, String appName) {
        int core = Math.max(1, coreSize);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(core, Math.max(core, maxSize), 60L,
                TimeUnit.SECONDS, new LinkedBlockingQueue<>(), factory(name));
        return new ThreadPool(name, executor);
    }

    /** Runs the work once on a background thread, under a copy of the current request context. */
    public static void executeOnce(String name, Runnable task) {
        submitOnce(task, RequestContext.get().copy());
    }

    /** Runs the work once on a background thread, under the current request context. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        submitOnce(task, RequestContext.get());
    }

    private static void submitOnce(Runnable task, RequestContext ctx) {
        Future<?> f = ONCE.submit(withContext(task, ctx));
        synchronized (ONCE_TASKS) {
            ONCE_TASKS.removeIf(Future::isDone);
            ONCE_TASKS.add(f);
        }
    }

    /**
     * Waits until the one-off background work handed in so far has ended, at most the given time;
     * true when it all ended.
     */
    public static boolean awaitOnceTasks(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        List<Future<?>> tasks;
        synchronized (ONCE_TASKS) {
            tasks = new ArrayList<>(ONCE_TASKS);
        }
        for (Future<?> f : tasks) {
            long left = end - System.currentTimeMillis();
            try {
                f.get(Math.max(0L, left), TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                return false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            } catch (Exception e) {
                // The work failed; it has ended all the same.
            }
        }
        return true;
    }
}
