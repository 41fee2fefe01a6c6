/*
 * The loop each SmsGatewayLine's thread runs while the line is active: SIM check, heartbeat and
 * status, poll and send, the airtime reading, version ping and push token when due, then a wait for
 * the poll interval that GatewayService.nudge cuts short.
 */
package app.gateway;

import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;
import com.synono.simgateway.GatewayService;

import java.util.concurrent.TimeUnit;

import app.tasks.Logger;
import app.tasks.TaskRunner;

public final class LineRunnable implements Runnable {
    /** Wait after a failed round before the next try. */
    private static final long RETRY_MS = 5000L;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    public final SmsGatewayLine line;
    public final int action;

    public LineRunnable(SmsGatewayLine line, int action) {
        this.line = line;
        this.action = action;
    }

    @Override
    public void run() {
        SmsGatewayLine line = this.line;
        GatewayPrefs prefs = line.slotPrefs;
        long failedAt = 0L;
        while (line.active) {
            long waitMs;
            try {
                line.checkSimChange();
                GatewayConfig cfg = line.gatewayApi.heartbeat(battery(), versionName(), airtime(prefs), asleep());
                line.saveConfig(cfg, true);
                if (line.offline) {
                    prefs.setReconnectMs(System.currentTimeMillis() - failedAt);
                    line.offline = false;
                }
                line.paused = !cfg.enabled || cfg.updateRequired;
                prefs.setStatus(line.paused ? SmsGatewayLine.pausedText(cfg) : line.statusText(cfg));
                waitMs = RETRY_MS;
                if (!line.paused) {
                    cfg = line.refreshSlotConfig(cfg);
                    if (!line.active) {
                        break; // a stopping line claims no more jobs
                    }
                    PollResult result = line.gatewayApi.poll();
                    line.lastPollAt = System.currentTimeMillis();
                    for (Object job : result.jobs) {
                        line.sendSms((Job) job, result.config);
                    }
                    waitMs = result.intervalMs;
                    readAirtime(prefs, cfg);
                }
                sendPingAndToken(prefs);
            } catch (Exception e) {
                if (e instanceof PhoneRejectedException) {
                    // The server no longer knows this phone: the line forgets its credentials.
                    prefs.clearCredentials();
                    prefs.setStatus("Unlinked: " + e.getMessage());
                    line.active = false;
                    return;
                }
                if (!line.offline) {
                    failedAt = System.currentTimeMillis();
                    line.offline = true;
                }
                prefs.setStatus("Offline: " + e.getMessage());
                waitMs = RETRY_MS;
            }
            try {
                line.permits.tryAcquire(Math.max(waitMs, 0L), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
        }
        // The line ends its own round before it stops, so no report is refused half way.
        line.sendExecutor.shutdown();
        prefs.setStatus("Stopped");
    }

    /** Reads the airtime balance once every balanceMinutes, on the SIM this line sends from. */
    private void readAirtime(GatewayPrefs prefs, GatewayConfig cfg) {
        SharedPreferences linePrefs = prefs.linePrefs;
        long now = System.currentTimeMillis();
        if (now - linePrefs.getLong("balance_try_at", 0L) < cfg.balanceMinutes * 60000L) {
            return;
        }
        linePrefs.edit().putLong("balance_try_at", now).apply();
        int simSlot = line.isDualSim() ? prefs.getSlot() : cfg.simSlot;
        Double balance = new AirtimeReader(line.service).requestAirtime(simSlot, cfg.balanceCodes, new Logger(prefs));
        if (balance != null) {
            linePrefs.edit().putFloat("airtime", balance.floatValue()).putLong("airtime_at", now).apply();
        }
    }

    /** The daily version ping, and the push token when it differs from the one last sent. */
    private void sendPingAndToken(GatewayPrefs prefs) {
        if (System.currentTimeMillis() - prefs.linePrefs.getLong("ping_try_at", 0L) > DAY_MS) {
            new TaskRunner(line.service, prefs, 7).run();
        }
        TaskCompletionSource<String> completion = new TaskCompletionSource<>();
        new TaskRunner(FirebaseMessaging.getInstance(), completion, 4).run();
        String token = completion.getTask().getResult();
        if (token != null && !token.equals(prefs.linePrefs.getString("push_sent", ""))) {
            new TaskRunner(prefs, token, 8).run();
        }
    }

    private static Double airtime(GatewayPrefs prefs) {
        float airtime = prefs.linePrefs.getFloat("airtime", -1.0F);
        return airtime >= 0 ? Double.valueOf(airtime) : null;
    }

    private int battery() {
        BatteryManager manager = (BatteryManager) line.service.getSystemService(android.content.Context.BATTERY_SERVICE);
        return manager == null ? -1 : manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    private String versionName() {
        GatewayService service = line.service;
        try {
            String name = service.getPackageManager().getPackageInfo(service.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    private boolean asleep() {
        PowerManager power = (PowerManager) line.service.getSystemService(android.content.Context.POWER_SERVICE);
        return power != null && !power.isInteractive();
    }
}
