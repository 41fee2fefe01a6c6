/*
 * Mutable progress holder: count out of total, plus a done flag.
 */
package app.gateway;

public final class Progress {

    public int count;

    public int total;

    public boolean done;
}
