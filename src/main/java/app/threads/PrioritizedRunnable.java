/*
 * Thread priority and optional StrictMode policy that TaskRunner 2 applies before running a task.
 */
package app.threads;

import android.os.StrictMode;

public final class PrioritizedRunnable {
    public final int priority;
    public final StrictMode.ThreadPolicy policy;

    public PrioritizedRunnable(int priority, StrictMode.ThreadPolicy policy) {
        this.priority = priority;
        this.policy = policy;
    }
}
