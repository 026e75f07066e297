package com.belmerix.onappdroid.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs call() on a background thread and hands the outcome back on the main thread: onSuccess with
 * the result, or onException with what call() threw (as thrown, not wrapped), then onFinally in
 * every case, cancellation included. After cancel, neither onSuccess nor onException runs.
 */
public abstract class SafeAsyncTask<ResultT> implements Callable<ResultT> {

    /**
     * One pool is shared by every task in the process. A cached pool starts a thread whenever none
     * is idle, so tasks never wait behind one another.
     */
    private static final Executor EXECUTOR = createExecutor();

    /**
     * Bound to the main looper, not the creating thread's, so a task may be created on any thread
     * and still report on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written by cancel on one thread and read on the main thread in postOutcome; volatile makes
     * the write visible there.
     */
    private volatile boolean cancelled;
    private FutureTask<ResultT> future;

    /**
     * The work, run off the UI thread.
     */
    @Override
    public abstract ResultT call() throws Exception;

    /**
     * Runs on the main thread with what call() returned.
     */
    protected abstract void onSuccess(ResultT result);

    /**
     * Runs on the main thread with what call() threw, or with what onSuccess threw.
     */
    protected abstract void onException(Exception e) throws RuntimeException;

    /**
     * Runs on the main thread last, once per execution, whatever the outcome.
     */
    protected abstract void onFinally() throws RuntimeException;

    /**
     * Starts the task; a task runs at most once.
     */
    public void execute() {
        // A FutureTask cannot be rerun, so a second execute fails instead of starting it again.
        if (future != null) {
            throw new IllegalStateException("This task has already been executed");
        }
        future = new FutureTask<ResultT>(this) {
            @Override
            protected void done() {
                // Runs on the worker once call() ends, or on the cancelling thread at once.
                postOutcome(this);
            }
        };
        EXECUTOR.execute(future);
    }

    /**
     * Stops the result from being delivered and, with mayInterruptIfRunning, interrupts call().
     * onFinally still runs.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        // A cancel before execute returns false, but the flag still holds back the result of a
        // later execute. onFinally still runs then.
        return future != null && future.cancel(mayInterruptIfRunning);
    }

    private void postOutcome(final FutureTask<ResultT> task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked here on the main thread, so a cancel made after call() ended but
                    // before this ran still holds back the result.
                    if (!cancelled && !task.isCancelled()) {
                        deliver(task);
                    }
                } finally {
                    // In finally, so onFinally runs even when onSuccess or onException throws.
                    // What they throw then escapes on the main thread after onFinally.
                    onFinally();
                }
            }
        });
    }

    private void deliver(FutureTask<ResultT> task) {
        ResultT result;
        try {
            // The task is done, so this does not block.
            result = task.get();
        } catch (ExecutionException e) {
            // FutureTask wraps what call() threw; the cause is passed on so onException sees the
            // original exception.
            onException(asException(e.getCause()));
            return;
        } catch (InterruptedException e) {
            // onException gets this InterruptedException itself, not a cause.
            onException(e);
            return;
        }

        try {
            onSuccess(result);
        } catch (RuntimeException e) {
            onException(e);
        }
    }

    private static Exception asException(Throwable throwable) {
        if (throwable instanceof Exception) {
            return (Exception) throwable;
        }
        // An Error thrown by call() arrives wrapped in a RuntimeException, since onException takes
        // only an Exception.
        return new RuntimeException(throwable);
    }

    private static ExecutorService createExecutor() {
        // Atomic because the pool may create threads from several threads at once; the numbers
        // only name threads.
        final AtomicInteger count = new AtomicInteger();
        return Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "SafeAsyncTask #" + count.incrementAndGet());
                // Daemon threads never keep the process alive on their own.
                thread.setDaemon(true);
                return thread;
            }
        });
    }
}
