/*
 * Sends one line's SIM settings to the server through GatewayApi.updateSettings and stores the
 * slot, label and network the server returns, not the ones sent. After storing them it clears the
 * saved SIM notice and signature. It then builds a short result text and hands it to
 * UiMessageRunnable case 1 on the UI thread, which shows the text and refreshes the screen.
 */
package app.gateway;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import com.synono.simgateway.MainActivity;

public final class SaveSimTask implements Function0<Unit> {
    public final GatewayPrefs prefs;
    public final MainActivity activity;

    public SaveSimTask(GatewayPrefs prefs, int slot, String number, String network, String label, MainActivity activity) {
        this.prefs = prefs;
        this.slot = slot;
        this.number = number;
        this.network = network;
        this.label = label;
        this.activity = activity;
    }

    public final int slot;
    public final String number;
    public final String network;
    public final String label;

    @Override
    public final Unit invoke() {
        Object message;
        GatewayPrefs gatewayPrefs = this.prefs;
        int slot = this.slot;
        String number = this.number;
        String network = this.network;
        String label = this.label;
        try {
            // A failure in the request or in storing the reply becomes the toast text: the
            // exception message, or "Could not save" when that message is null.
            GatewayConfig updateSettings = new GatewayApi(gatewayPrefs).updateSettings(slot, number, network, label);
            int simSlot = updateSettings.simSlot;
            try {
                gatewayPrefs.setSlot(simSlot);
                gatewayPrefs.setLabel(updateSettings.senderLabel);
                gatewayPrefs.setNetwork(updateSettings.network);
                gatewayPrefs.linePrefs.edit().putString("sim_notice", "").apply();
                gatewayPrefs.setSimSignature("");
                // For example, simSlot 2 gives "Saved. Using SIM 2", while simSlot 0 or below
                // gives "Saved. Using the default SIM".
                message = "Saved. Using " + (simSlot > 0 ? "SIM ".concat(String.valueOf(simSlot)) : "the default SIM");
            } catch (Exception e) {
                message = e.getMessage();
                if (message == null) {
                    message = "Could not save";
                }
            }
        } catch (Exception e) {
            message = e.getMessage();
            if (message == null) {
                message = "Could not save";
            }
        }
        MainActivity mainActivity = this.activity;
        mainActivity.runOnUiThread(new UiMessageRunnable(mainActivity, (String) message, 1));
        return Unit.INSTANCE;
    }
}
