/* Stand-in for Play services' TaskExecutors: direct runs each listener on the calling thread. */
package tasks;

public final class TaskExecutors {
    public static final TaskExecutor direct = Runnable::run;

    private TaskExecutors() {
    }
}
