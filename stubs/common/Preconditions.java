/* Stand-in for Play services' Preconditions, as far as UtilsKt calls it. */
package common;

import android.os.Looper;

public final class Preconditions {
    private Preconditions() {
    }

    public static void checkBackground() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
