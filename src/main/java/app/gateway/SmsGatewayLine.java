/*
 * Runs one linked number of the gateway. Each line keeps its own prefs and API client, both built
 * for the same slot id, plus a worker thread started by start, a single-thread executor for status
 * reports, and volatile flags read across threads. sendSms picks the SIM for a job and, when
 * sending cannot start, reports the job failed through reportSms, which also counts sent texts per
 * day. checkSimChange and refreshSlotConfig fetch config from the admin, and saveConfig writes it
 * into the slot's prefs. The line counts as dual SIM when more than one slot is linked.
 */
package app.gateway;

import android.content.SharedPreferences;

import com.synono.simgateway.GatewayService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.sms.SmsSender;
import app.util.UtilsKt;

/** One linked number: its own connection, credentials & send queue. */
public final class SmsGatewayLine {

    public final GatewayService service;
    public final int slotId;
    public final app.gateway.GatewayPrefs slotPrefs;
    public final app.gateway.GatewayApi gatewayApi;

    /**
     * Starts with no permits, so any acquire blocks until some other code releases one.
     */
    public final java.util.concurrent.Semaphore permits =
            new java.util.concurrent.Semaphore(0);
    /**
     * Volatile, like the flags below, so a write from one thread is seen by the others without
     * locking.
     */
    public volatile boolean active = true;
    public Thread lineThread;
    public volatile boolean paused;
    public volatile boolean offline;
    public volatile long lastPollAt;
    /**
     * A single thread runs report tasks one at a time, in the order reportSms submits them, away
     * from the caller's thread.
     */
    public final java.util.concurrent.ExecutorService sendExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    public SmsGatewayLine(GatewayService service, int slotId) {
        this.service = service;
        this.slotId = slotId;
        this.slotPrefs = new app.gateway.GatewayPrefs(service, slotId);
        // The API client gets this line's prefs object, so both read and write the same slot's
        // settings.
        this.gatewayApi = new app.gateway.GatewayApi(slotPrefs);
    }

    /**
     * The update flag is checked before the plan state. After it, "expired" gets the top-up text,
     * any other non-empty plan state gets plain "Paused", and an empty one gets the admin text.
     * Example: updateRequired false and planState "" gives "Paused by the admin". planState must
     * not be null.
     */
    public static String pausedText(app.gateway.GatewayConfig config) {
        if (config.updateRequired) {
            return "Paused: update the app";
        }
        String planState = config.planState;
        if (planState.equals("expired")) {
            return "Paused: plan ended, top up to renew";
        }
        if (planState.length() > 0) {
            return "Paused";
        }
        return "Paused by the admin";
    }

    /** Seeds the saved airtime balance from the stored note, then starts the line's worker thread. */
    public final void start() {
        app.gateway.GatewayPrefs prefs = this.slotPrefs;
        String note = prefs.linePrefs.getString("airtime_note", "");
        // A null note counts as empty. When parseAmount returns null, the saved balance is left as
        // it is.
        Number airtime = UtilsKt.parseDoubleFromText(note != null ? note : "");
        if (airtime != null) {
            float balance = (float) airtime.doubleValue();
            SharedPreferences linePrefs = prefs.linePrefs;
            // -1 is the default when nothing is saved, so a first parsed amount is written unless
            // it is itself -1. An unchanged balance keeps its old airtime_at time.
            if (balance != linePrefs.getFloat("airtime", -1.0F)) {
                linePrefs.edit().putFloat("airtime", balance).putLong("airtime_at", System.currentTimeMillis()).apply();
            }
        }
        // The thread name carries the slot id, e.g. gateway-line2 for slot 2.
        Thread thread = new Thread(new LineRunnable(this, 2), "gateway-line" + this.slotId);
        thread.start();
        this.lineThread = thread;
    }

    public final void sendSms(app.gateway.Job job, app.gateway.GatewayConfig gatewayConfig) {
        String error;
        // An expired job is dropped here with no report.
        if (System.currentTimeMillis() > job.expiresAtMs) {
            return;
        }
        app.gateway.SimSlots simSlots = app.gateway.SimSlots.INSTANCE;
        GatewayService gatewayService = this.service;
        // When needsSwitch is false, the job fails with the licence text before any SIM is looked
        // up.
        if (!app.gateway.SimSlots.needsSwitch(gatewayService, this.slotId)) {
            error = "Licence ended";
        } else {
            // With two linked slots, the SIM follows the line's saved SIM through resolveSimId,
            // which may also rewrite the saved slot. With one linked slot, the admin's config
            // decides. Null means no SIM fits.
            Integer simSlot = isDualSim() ? simSlots.resolveSimId(gatewayService, this.slotId) : gatewayConfig.simSlot;
            if (simSlot == null) {
                error = "This number's SIM is not in the phone";
            } else {
                try {
                    SmsSender sender = gatewayService.sender;
                    sender.send(job, simSlot, this.slotId);
                    // Once the sender accepts the job, this method returns without reporting
                    // anything.
                    return;
                } catch (SecurityException e) {
                    error = "SMS permission missing";
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (message == null) {
                        message = "Could not send";
                    }
                    error = kotlin.text.StringsKt.take(message, 150);
                }
            }
        }
        // Each failure path above, except the expiry check, ends here as a failed report.
        reportSms(job.id, "failed", error);
    }

    /** Stores the config the admin sent; the licence token and expiry only when {@code licence} is set. */
    public final void saveConfig(app.gateway.GatewayConfig cfg, boolean licence) {
        this.slotPrefs.linePrefs.edit().putBoolean("config_seen", true).apply();
        // checkSimChange passes false, so a config fetched there leaves the stored licence token
        // and expiry untouched.
        if (licence) {
            this.slotPrefs.linePrefs.edit().putString("lic_token", cfg.licenceToken).apply();
            this.slotPrefs.linePrefs.edit().putString("lic_exp", cfg.licenceExpiresAt).apply();
        }
        // With two linked slots, the saved slot is managed by SimSlots and is not overwritten from
        // the admin's config.
        if (!isDualSim()) {
            this.slotPrefs.setSlot(cfg.simSlot);
        }
        this.slotPrefs.setLabel(cfg.senderLabel);
        this.slotPrefs.setNetwork(cfg.network);
        this.slotPrefs.linePrefs.edit().putString("plan_state", cfg.planState).apply();
        this.slotPrefs.linePrefs.edit().putString("plan_expires", cfg.planExpires).apply();
        this.slotPrefs.linePrefs.edit().putBoolean("update_required", cfg.updateRequired).apply();
        this.slotPrefs.linePrefs.edit().putString("update_url", cfg.updateUrl).apply();
        this.slotPrefs.linePrefs.edit().putString("min_version", cfg.minVersion).apply();
    }

    /** Notices when the SIM behind this line changed, keeps a notice for the user and reports the new SIM. */
    public final void checkSimChange() {
        try {
            app.gateway.GatewayPrefs prefs = this.slotPrefs;
            int slot = prefs.getSlot();
            List<app.gateway.Sim> sims = UtilsKt.getActiveSimInfos(this.service);
            app.gateway.Sim current = null;
            // Looks for the SIM in the saved slot. When none matches and the saved slot is 0, the
            // next branch chooses from the list. Any other unmatched slot leaves no current SIM.
            for (app.gateway.Sim sim : sims) {
                if (sim.slot == slot) {
                    current = sim;
                    break;
                }
            }
            if (current == null) {
                if (slot == 0) {
                    current = kotlin.collections.CollectionsKt.firstOrNull(sims);
                } else {
                    current = null;
                }
            }
            String signature;
            if (current == null) {
                signature = "";
            } else {
                // The signature joins the subscription id and the display name, e.g. 3|Work. No
                // SIM gives an empty signature.
                signature = current.subId + "|" + current.carrier;
            }
            SharedPreferences linePrefs = prefs.linePrefs;
            String saved = linePrefs.getString("sim_sig", "");
            // A null saved value counts as empty, so a missing key with no SIM compares equal and
            // nothing happens.
            if (!Objects.equals(signature, saved == null ? "" : saved)) {
                String previous = linePrefs.getString("sim_sig", "");
                boolean hadSignature = (previous == null ? "" : previous).length() > 0;
                prefs.setSimSignature(signature);
                // The notice is kept only when a previous signature existed and a SIM is present,
                // so the very first check just records the signature.
                if (hadSignature && current != null) {
                    String displayName = current.carrier;
                    String shown = kotlin.text.StringsKt.isBlank(displayName) ? "a new SIM" : displayName;
                    String notice = "The SIM in slot " + current.slot + " changed to " + shown + ". Check the number below.";
                    linePrefs.edit().putString("sim_notice", notice).apply();
                }
                try {
                    // Lets the checked exception below be caught and passed on.
                    if (false) {
                        throw (app.gateway.PhoneRejectedException) null;
                    }
                    // The network value is sent only after a real change, not when a signature is
                    // first recorded.
                    String number = hadSignature && current != null && current.normalizedCarrier().length() > 0 ? current.normalizedCarrier() : null;
                    String description;
                    if (current == null || (description = current.label()) == null) {
                        description = "No SIM found";
                    }
                    saveConfig(this.gatewayApi.updateSettings(null, null, number, description), false);
                    return;
                } catch (app.gateway.PhoneRejectedException phoneRejectedException) {
                    throw phoneRejectedException;
                } catch (Exception e) {
                    // The signature was saved before the fetch. Clearing it makes the next check
                    // see a change again and retry; since the saved value is then empty, that
                    // retry keeps no notice and sends no network value.
                    prefs.setSimSignature("");
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Whatever was thrown, checked or not, leaves unchanged.
            throw rethrow(thrown);
        }
    }

    /** On a dual SIM phone, fetches a fresh config when the admin's SIM slot differs from the saved one. */
    public final app.gateway.GatewayConfig refreshSlotConfig(app.gateway.GatewayConfig config) {
        try {
            // Nothing is fetched when only one slot is linked or when the admin's slot equals the
            // saved one.
            if (isDualSim()) {
                app.gateway.GatewayPrefs prefs = this.slotPrefs;
                int slot = prefs.getSlot();
                if (config.simSlot != slot) {
                    try {
                        // Lets the checked exception below be caught and passed on.
                        if (false) {
                            throw (app.gateway.PhoneRejectedException) null;
                        }
                        // Asks for the config of the saved slot. Any failure other than a rejected
                        // phone keeps the given config.
                        return this.gatewayApi.updateSettings(prefs.getSlot(), null, null, null);
                    } catch (app.gateway.PhoneRejectedException phoneRejectedException) {
                        throw phoneRejectedException;
                    } catch (Exception e) {
                        return config;
                    }
                }
            }
            return config;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final String statusText(app.gateway.GatewayConfig config) {
        int slot;
        // As in sendSms, two linked slots use the saved slot and one linked slot uses the config's
        // slot.
        if (isDualSim()) {
            slot = this.slotPrefs.getSlot();
        } else {
            slot = config.simSlot;
        }
        // A slot of 0 or below adds no SIM part, and an empty label adds no label part.
        String simPart = slot > 0 ? " \u00b7 SIM " + slot : "";
        String label = config.senderLabel;
        return "Online" + simPart + (label.length() > 0 ? " \u00b7 ".concat(label) : "");
    }

    /** Counts sent texts per day, then hands the report to the send executor. */
    public final void reportSms(String id, String status, String error) {
        // Only "sent" is counted; every other status goes straight to the queue.
        if (status.equals("sent")) {
            app.gateway.GatewayPrefs prefs = this.slotPrefs;
            SharedPreferences linePrefs = prefs.linePrefs;
            String day = linePrefs.getString("day", "");
            Locale locale;
            // Dates use yyyy-MM-dd in Locale.US, so the stored day compares as a fixed string
            // whatever the phone's language. Example: when the stored day differs from today, the
            // count restarts at 0 and is saved as 1.
            String today = new SimpleDateFormat("yyyy-MM-dd", locale = Locale.US).format(new Date());
            boolean sameDay = Objects.equals(day, today);
            int sentToday = 0;
            if (sameDay) {
                sentToday = linePrefs.getInt("sent_today", 0);
            }
            sentToday++;
            SharedPreferences.Editor editor = prefs.linePrefs.edit();
            String stamp = new SimpleDateFormat("yyyy-MM-dd", locale).format(new Date());
            editor.putString("day", stamp).putInt("sent_today", sentToday).apply();
        }
        // The report runs later on the executor's single thread, after any reports queued before
        // it.
        ReportTask reportTask = new ReportTask(this, id, status, error);
        this.sendExecutor.execute(reportTask);
    }

    public final boolean isDualSim() {
        // This counts linked slots, not SIM cards: two inserted SIMs with only one linked slot
        // count as single.
        return app.gateway.SimSlots.activeSlots(this.service).size() > 1;
    }

    /**
     * The unchecked cast to T lets any Throwable, checked or not, leave a method without being
     * declared. Returning RuntimeException lets callers write throw rethrow(e), so the compiler
     * sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
