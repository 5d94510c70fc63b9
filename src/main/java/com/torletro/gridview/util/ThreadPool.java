package com.torletro.gridview.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/** A small pool that runs Jobs in the background; a Job sees through its JobContext if it was cancelled. */
public class ThreadPool
{
    private static final int CORE_POOL_SIZE = 4;

    public interface Job<T> {
        T run(JobContext jc);
    }

    public interface JobContext {
        boolean isCancelled();
    }

    private final ExecutorService mExecutor = Executors.newFixedThreadPool(CORE_POOL_SIZE);

    /** Runs the job in the background; cancelling the Future marks its JobContext cancelled. */
    public <T> Future<T> submit(final Job<T> job)
    {
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final JobContext jc = new JobContext() {
            public boolean isCancelled() {
                return cancelled.get();
            }
        };
        final Future<T> inner = mExecutor.submit(new Callable<T>() {
            public T call() {
                return job.run(jc);
            }
        });
        return new Future<T>() {
            public boolean cancel(boolean mayInterrupt) {
                cancelled.set(true);
                return inner.cancel(mayInterrupt);
            }
            public boolean isCancelled() { return inner.isCancelled(); }
            public boolean isDone() { return inner.isDone(); }
            public T get() throws InterruptedException, java.util.concurrent.ExecutionException {
                return inner.get();
            }
            public T get(long t, java.util.concurrent.TimeUnit u) throws InterruptedException,
                    java.util.concurrent.ExecutionException, java.util.concurrent.TimeoutException {
                return inner.get(t, u);
            }
        };
    }
}
