/*
 * Stand-in for Play services' internal listener queue of a Task: listeners wait here until the
 * task completes, then each is handed the outcome once.
 */
package core;

import com.google.android.gms.tasks.Task;
import java.util.ArrayDeque;
import tasks.QueuedListener;

public final class ListenerQueue {
    private final ArrayDeque<QueuedListener> items = new ArrayDeque<>();

    public synchronized void enqueue(QueuedListener item) {
        items.add(item);
    }

    public void flush(Task task) {
        QueuedListener item;
        while ((item = next()) != null) {
            item.deliver(task);
        }
    }

    private synchronized QueuedListener next() {
        return items.poll();
    }
}
