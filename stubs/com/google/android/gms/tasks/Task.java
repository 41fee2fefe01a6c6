/*
 * Stand-in for Play services' Task, as far as TaskCompletionSource, UtilsKt and core.CallableRunner
 * use it: a result or an exception set once, listeners queued until it completes, and getResult,
 * which throws RuntimeException around a set exception and IllegalStateException before either.
 */
package com.google.android.gms.tasks;

import core.ListenerQueue;
import java.util.concurrent.Executor;
import tasks.QueuedListener;
import tasks.TaskCompletionWaiter;

public final class Task<TResult> {
    public final ListenerQueue queue = new ListenerQueue();
    public volatile boolean canceled;
    private boolean complete;
    private TResult result;
    private Exception exception;

    void complete(TResult result, Exception exception) {
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            this.complete = true;
            this.result = result;
            this.exception = exception;
        }
        verify();
    }

    public void setResult(TResult result) {
        complete(result, null);
    }

    public void setException(Exception exception) {
        complete(null, exception);
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && !canceled && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    /** Queues the waiter as the success listener, run on executor once the task completes. */
    public void addListener(Executor executor, TaskCompletionWaiter waiter) {
        queue.enqueue(new QueuedListener(executor, waiter));
        verify();
    }

    /** Hands the queued listeners the outcome once the task is complete. */
    public void verify() {
        if (isComplete()) {
            queue.flush(this);
        }
    }
}
