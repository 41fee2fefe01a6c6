/*
 * Stand-in for Play services' internal work item of Tasks.call: runs the callable on the executor
 * and completes the task with its result or exception.
 */
package core;

import com.google.android.gms.tasks.Task;
import java.util.concurrent.Callable;

public final class CallableRunner implements Runnable {
    private final Task task;
    private final Callable callable;

    public CallableRunner(Task task, Callable callable, int kind, boolean flag) {
        this.task = task;
        this.callable = callable;
    }

    @Override
    public void run() {
        Object result;
        try {
            result = callable.call();
        } catch (Exception e) {
            task.setException(e);
            return;
        }
        task.setResult(result);
    }
}
