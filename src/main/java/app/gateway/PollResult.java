/*
 * Bundles one poll's outcome: the gateway config, the list of jobs and the interval in
 * milliseconds, with value-based equals, hashCode and toString.
 */
package app.gateway;

import java.util.ArrayList;

public final class PollResult {
    public final GatewayConfig config;
    public final ArrayList jobs;
    public final long intervalMs;

    public PollResult(GatewayConfig config, ArrayList jobs, long intervalMs) {
        this.config = config;
        this.jobs = jobs;
        this.intervalMs = intervalMs;
    }

    /**
     * Two results are equal when the configs, the job lists (same elements in the same order) and
     * the intervals all match.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof PollResult)) {
                return false;
            }
            PollResult pollResult = (PollResult) obj;
            if (!this.config.equals(pollResult.config)) {
                return false;
            }
            ArrayList arrayList = this.jobs;
            if (!arrayList.equals(pollResult.jobs) || this.intervalMs != pollResult.intervalMs) {
                return false;
            }
        }
        return true;
    }

    /**
     * The hash is (config * 31 + jobs) * 31 + Long.hashCode(interval), built from the same three
     * fields as equals so that equal results hash alike.
     */
    @Override
    public final int hashCode() {
        int hashCode = (this.jobs.hashCode() + (this.config.hashCode() * 31)) * 31;
        return Long.hashCode(this.intervalMs) + hashCode;
    }

    @Override
    public final String toString() {
        return "PollResult(config=" + this.config + ", jobs=" + this.jobs + ", intervalMs=" + this.intervalMs + ")";
    }
}
