/*
 * Completes its future: TaskRunner 3 stores the result, and setException stores the failure in
 * its place.
 */
package app.futures;

import app.threads.ResultFuture;
import futures.AtomicHelper;

public final class TaskSource {
    public final ResultFuture future = new ResultFuture();

    public void setException(Exception e) {
        if (AtomicHelper.INSTANCE.casValue(future, null, e)) {
            AtomicHelper.complete(future);
        }
    }
}
