/*
 * The licence state of one line, read from the token the server last sent. No key to verify
 * tokens ships with the app, so a token is never trusted and reads as Unverified.
 */
package app.licence;

import android.content.Context;

import app.gateway.GatewayPrefs;
import app.gateway.Idle;
import app.gateway.Unverified;

/** Base of Idle, ActiveLicence, WrongLicence and Unverified. */
public abstract class LicenceState {

    /** Null for a line that is not paired, Idle while no token is saved, else Unverified. */
    public static LicenceState read(Context context, GatewayPrefs prefs) {
        if (!prefs.hasApiKey()) {
            return null;
        }
        String token = prefs.linePrefs.getString("lic_token", "");
        if (token == null || token.length() == 0) {
            return new Idle();
        }
        return new Unverified();
    }
}
