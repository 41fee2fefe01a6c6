/*
 * Fetches a push registration; TaskRunner 5 completes a task with what fetch returns.
 */
package app.push;

public interface PushRegistrar {
    Object fetch() throws Exception;
}
