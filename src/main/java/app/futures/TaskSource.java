/*
 * Completes its future: TaskRunner 3 stores the result, and setException stores the failure in
 * its place.
 */
package app.futures;

import app.threads.ResultFuture;

public final class TaskSource {
    public final ResultFuture future = new ResultFuture();

    public void setException(Exception e) {
        if (b.h_2.f.d(future, null, e)) {
            b.h_2.c(future);
        }
    }
}
