/*
 * Future whose value is set once through b.h_2 (null until then; h_2.g stands for a null result).
 */
package app.threads;

public final class ResultFuture {
    public volatile Object value;
}
