/*
 * One text the server handed out on /poll: its id, recipient, body and expiry time.
 */
package app.gateway;

/** A queued text to send. */
public final class Job {
    public final String id;
    public final String to;
    public final String body;
    public final long expiresAtMs;

    public Job(String id, String to, String body, long expiresAtMs) {
        this.id = id;
        this.to = to;
        this.body = body;
        this.expiresAtMs = expiresAtMs;
    }
}
