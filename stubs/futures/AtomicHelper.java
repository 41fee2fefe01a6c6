/*
 * Stand-in for a library-internal future helper that TaskRunner 3 uses: NULL marks a null result,
 * INSTANCE.casValue compare-and-sets a ResultFuture's value, and complete wakes the threads
 * waiting on it.
 */
package futures;

import app.threads.ResultFuture;

public final class AtomicHelper {
    public static final Object NULL = new Object();
    public static final AtomicHelper INSTANCE = new AtomicHelper();

    public boolean casValue(Object future, Object expect, Object update) {
        ResultFuture resultFuture = (ResultFuture) future;
        synchronized (resultFuture) {
            if (resultFuture.value != expect) {
                return false;
            }
            resultFuture.value = update;
            return true;
        }
    }

    public static void complete(Object future) {
        synchronized (future) {
            future.notifyAll();
        }
    }
}
