/*
 * A licence token that could not be verified.
 */
package app.gateway;

import app.licence.LicenceState;

public final class Unverified extends LicenceState {
}
