/*
 * Stand-in for Play services' internal waiter of Tasks.await: any outcome of the task opens the
 * latch the waiting thread blocks on.
 */
package tasks;

import java.util.concurrent.CountDownLatch;

public final class TaskCompletionWaiter implements FailureListener, CancellationListener {
    public final CountDownLatch latch = new CountDownLatch(1);

    public void onSuccess(Object result) {
        latch.countDown();
    }

    @Override
    public void onFailure(Exception exception) {
        latch.countDown();
    }

    @Override
    public void onCanceled() {
        latch.countDown();
    }
}
