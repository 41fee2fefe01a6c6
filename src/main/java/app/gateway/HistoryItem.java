/*
 * One sent message as the server's history lists it: who it went to, who asked for it, its state
 * and error, when it was made, and the seconds each step took (null where the server has none).
 */
package app.gateway;

public final class HistoryItem {
    public final String id;
    public final String kind;
    public final String to;
    public final String by;
    public final String status;
    public final String error;
    public final String createdAt;
    public final Double pickupS;
    public final Double sendS;
    public final Double deliverS;

    public HistoryItem(String id, String kind, String to, String by, String status, String error,
            String createdAt, Double pickupS, Double sendS, Double deliverS) {
        this.id = id;
        this.kind = kind;
        this.to = to;
        this.by = by;
        this.status = status;
        this.error = error;
        this.createdAt = createdAt;
        this.pickupS = pickupS;
        this.sendS = sendS;
        this.deliverS = deliverS;
    }
}
