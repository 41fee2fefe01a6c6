/*
 * Future whose value is set once through AtomicHelper (null until then; AtomicHelper.NULL stands
 * for a null result).
 */
package app.threads;

public final class ResultFuture {
    public volatile Object value;
}
