/*
 * A licence issued for another server than the one this phone was set up with.
 */
package app.gateway;

import app.licence.LicenceState;

public final class WrongLicence extends LicenceState {
}
