/*
 * A paired line that holds no licence token yet.
 */
package app.gateway;

import app.licence.LicenceState;

public final class Idle extends LicenceState {
}
