/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

/**
 * A named pool of worker threads. Work runs with the request context of the thread that hands it
 * in (or the one given).
 */
public class ThreadPool {

    private final String name;
    private final ExecutorService executor;

    ThreadPool(String name, ExecutorService executor) {
        this.name = name;
        this.executor = executor;
    }

    public String getName() {
        return name;
    }

    public void execute(Runnable task) {
        executor.execute(ThreadPools.withContext(task, RequestContext.get()));
    }

    public <T> Future<T> submit(Callable<T> task) {
        return submit(task, RequestContext.get());
    }

    /** Runs the work under the given request context. */
    public <T> Future<T> submit(Callable<T> task, RequestContext ctx) {
        RequestContext c = ctx == null ? RequestContext.get() : ctx;
        return executor.submit(() -> {
            RequestContext before = RequestContext.get();
            RequestContext.set(c);
            try {
                return task.call();
            } finally {
                RequestContext.set(before);
            }
        });
    }

    /** Takes no more work; work already handed in still runs. */
    public void close() {
        executor.shutdown();
    }
}
