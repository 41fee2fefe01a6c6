/*
 * A verified licence: its key and the number of lines (seats) it covers.
 */
package app.gateway;

import app.licence.LicenceState;

public final class ActiveLicence extends LicenceState {
    public final String licenceKey;
    public final int seats;

    public ActiveLicence(String licenceKey, int seats) {
        this.licenceKey = licenceKey;
        this.seats = seats;
    }
}
