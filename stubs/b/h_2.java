/*
 * Stand-in for a library-internal future helper that TaskRunner 3 uses: g marks a null result,
 * f.d compare-and-sets a ResultFuture's value, and c wakes the threads waiting on it.
 */
package b;

import app.threads.ResultFuture;

public final class h_2 {
    public static final Object g = new Object();
    public static final h_2 f = new h_2();

    public boolean d(Object future, Object expect, Object update) {
        ResultFuture resultFuture = (ResultFuture) future;
        synchronized (resultFuture) {
            if (resultFuture.value != expect) {
                return false;
            }
            resultFuture.value = update;
            return true;
        }
    }

    public static void c(Object future) {
        synchronized (future) {
            future.notifyAll();
        }
    }
}
