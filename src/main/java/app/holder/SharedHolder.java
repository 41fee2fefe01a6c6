/*
 * Exposes a shared Holder object that callers can reach through a static field.
 */
package app.holder;

public final class SharedHolder implements Holder {
    /**
     * Created during class initialization; every read of this field returns that same object.
     */
    public static final SharedHolder instance = new SharedHolder();
}
