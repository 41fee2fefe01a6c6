/*
 * Registers the device for one line with the given server and pairing code through
 * SimSlots.registerDevice. If the gateway was marked running, it then makes sure the service is
 * up. The outcome text goes to UiMessageRunnable case 0, which also re-enables the pair button
 * that was disabled before this task started.
 */
package app.gateway;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import com.synono.simgateway.GatewayService;
import com.synono.simgateway.MainActivity;

import app.service.VersionUtils;

public final class PairTask implements Function0<Unit> {
    public final MainActivity activity;

    public PairTask(MainActivity activity, int slot, String server, String code) {
        this.activity = activity;
        this.slot = slot;
        this.server = server;
        this.code = code;
    }

    public final int slot;
    public final String server;
    public final String code;

    @Override
    public final Unit invoke() {
        Object message;
        MainActivity mainActivity = this.activity;
        int slot = this.slot;
        String server = this.server;
        String code = this.code;
        try {
            SimSlots simSlots = SimSlots.INSTANCE;
            SimSlots.registerDevice(mainActivity, slot, server, code);
            if (new GatewayPrefs(mainActivity, 1).isRunning()) {
                boolean running = GatewayService.running;
                VersionUtils.ensureServiceRunning(mainActivity);
            }
            message = "Paired";
        } catch (Exception e) {
            // A failure skips the service check; the toast shows the exception message, or "Could
            // not pair" when that message is null.
            message = e.getMessage();
            if (message == null) {
                message = "Could not pair";
            }
        }
        mainActivity.runOnUiThread(new UiMessageRunnable(mainActivity, (String) message, 0));
        return Unit.INSTANCE;
    }
}
