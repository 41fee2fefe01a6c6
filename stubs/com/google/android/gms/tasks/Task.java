/*
 * Stand-in for Play services' Task, as far as TaskCompletionSource fills it: getResult returns the
 * result, throws RuntimeException around a set exception, and IllegalStateException before either.
 */
package com.google.android.gms.tasks;

public final class Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;

    synchronized void complete(TResult result, Exception exception) {
        this.complete = true;
        this.result = result;
        this.exception = exception;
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
}
