/*
 * Keeps the airtime reader's last message (a network reply or the reason none was read) as the
 * line's airtime note, which the main screen shows.
 */
package app.tasks;

import app.gateway.GatewayPrefs;

public final class Logger {
    public final GatewayPrefs prefs;

    public Logger(GatewayPrefs prefs) {
        this.prefs = prefs;
    }

    public void info(String message) {
        prefs.linePrefs.edit().putString("airtime_note", message).apply();
    }
}
