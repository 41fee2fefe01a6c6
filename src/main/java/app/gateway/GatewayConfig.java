/*
 * The settings the agent server sends with each heartbeat, poll and settings reply, as
 * GatewayApi.parseConfig reads them.
 */
package app.gateway;

import java.util.List;

/** One config from the server. */
public final class GatewayConfig {
    /**
     * When false the line counts as paused, so LineRunnable skips poll and send for that round and
     * shows the paused status instead.
     */
    public final boolean enabled;
    /**
     * SIM slot that the airtime reading uses on a phone that is not dual-SIM; on a dual-SIM phone
     * LineRunnable takes the line's own slot from GatewayPrefs.
     */
    public final int simSlot;
    public final String senderLabel;
    public final String balanceUssd;
    /**
     * Handed as is to AirtimeReader.requestAirtime together with the chosen slot.
     */
    public final List balanceCodes;
    public final String network;
    /**
     * Minutes between airtime readings; LineRunnable multiplies it by 60000, so 30 allows a new
     * reading at most every 1,800,000 ms.
     */
    public final int balanceMinutes;
    public final String planState;
    public final String planExpires;
    /**
     * A true value pauses the line in LineRunnable, just as a false enabled does.
     */
    public final boolean updateRequired;
    public final String updateUrl;
    public final String minVersion;
    public final String licenceToken;
    public final String licenceExpiresAt;

    /**
     * Stores each argument as given; balanceCodes keeps the caller's list object rather than a
     * copy.
     */
    public GatewayConfig(boolean enabled, int simSlot, String senderLabel, String balanceUssd, List balanceCodes,
            String network, int balanceMinutes, String planState, String planExpires, boolean updateRequired,
            String updateUrl, String minVersion, String licenceToken, String licenceExpiresAt) {
        this.enabled = enabled;
        this.simSlot = simSlot;
        this.senderLabel = senderLabel;
        this.balanceUssd = balanceUssd;
        this.balanceCodes = balanceCodes;
        this.network = network;
        this.balanceMinutes = balanceMinutes;
        this.planState = planState;
        this.planExpires = planExpires;
        this.updateRequired = updateRequired;
        this.updateUrl = updateUrl;
        this.minVersion = minVersion;
        this.licenceToken = licenceToken;
        this.licenceExpiresAt = licenceExpiresAt;
    }
}
