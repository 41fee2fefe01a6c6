/*
 * Stand-in for Play services' internal queued listener: a listener and the executor it runs on,
 * called with the outcome that matches it once the task completes.
 */
package tasks;

import com.google.android.gms.tasks.Task;
import java.util.concurrent.Executor;

public final class QueuedListener {
    private final Executor executor;
    private final Object listener;

    public QueuedListener(Executor executor, Object listener) {
        this.executor = executor;
        this.listener = listener;
    }

    public void deliver(Task task) {
        executor.execute(() -> {
            if (task.canceled) {
                if (listener instanceof CancellationListener) {
                    ((CancellationListener) listener).onCanceled();
                }
            } else if (!task.isSuccessful()) {
                if (listener instanceof FailureListener) {
                    ((FailureListener) listener).onFailure(task.getException());
                }
            } else if (listener instanceof TaskCompletionWaiter) {
                ((TaskCompletionWaiter) listener).onSuccess(task.getResult());
            }
        });
    }
}
