/*
 * Executor that runs each task at once on the calling thread; ListenerRegistry's default.
 */
package app.threads;

import java.util.concurrent.Executor;

public final class InlineDispatcher implements Executor {
    public static final InlineDispatcher INSTANCE = new InlineDispatcher();

    @Override
    public void execute(Runnable task) {
        task.run();
    }
}
