/*
 * The foreground service that keeps the gateway running: one SmsGatewayLine per paired line, a
 * shared SmsSender, and a notification while it runs. The action com.synono.simgateway.STOP stops
 * the lines and the service.
 */
package com.synono.simgateway;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.synono.bridge.R;

import java.util.ArrayList;
import java.util.List;

import app.gateway.SimSlots;
import app.gateway.SmsGatewayLine;
import app.sms.SmsSender;
import app.util.UtilsKt;

public class GatewayService extends Service {
    public static final String STOP = "com.synono.simgateway.STOP";
    private static final String CHANNEL = "gateway";

    /**
     * Static so other code can check the service without binding: running turns true on a start
     * command and false in stopLines, and instance is set in onCreate and cleared in onDestroy.
     */
    public static volatile boolean running;
    public static volatile GatewayService instance;

    /**
     * One receiver is shared by every line, and each result finds its line through the line extra
     * and line(slotId).
     */
    public SmsSender sender;
    /**
     * Each method that reads or changes this list synchronizes on it.
     */
    private final List<SmsGatewayLine> lines = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Sets the context that FileLog needs before any line starts logging.
        UtilsKt.context = getApplicationContext();
        sender = new SmsSender(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A STOP intent neither creates the notification channel nor calls startForeground.
        if (intent != null && STOP.equals(intent.getAction())) {
            stopLines();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists does not add a second one, so every start command
        // may repeat this.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Gateway", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle("SMS gateway running")
                .setOngoing(true)
                .build();
        // Notification id 1 with the data-sync type; the service was started with
        // startForegroundService, as VersionUtils.ensureServiceRunning does, so this call has to
        // come soon after.
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        running = true;
        // A line paired while the service runs is started on the next start command.
        synchronized (lines) {
            for (Integer slot : SimSlots.activeSlots(this)) {
                // line(slot) ignores inactive lines, so a slot whose line has stopped, e.g. after
                // being unlinked, gets a new line here.
                if (line(slot) == null) {
                    SmsGatewayLine line = new SmsGatewayLine(this, slot);
                    lines.add(line);
                    line.start();
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent, which the STOP check allows for.
        return START_STICKY;
    }

    /** The running line for a slot id, or null. */
    public SmsGatewayLine line(int slotId) {
        synchronized (lines) {
            for (SmsGatewayLine line : lines) {
                if (line.slotId == slotId && line.active) {
                    return line;
                }
            }
            return null;
        }
    }

    /** Wakes every line from its wait, so it polls at once. */
    public void nudge() {
        synchronized (lines) {
            for (SmsGatewayLine line : lines) {
                // Each release adds one permit, so a line that is not waiting yet skips its next
                // wait instead.
                line.permits.release();
            }
        }
    }

    private void stopLines() {
        running = false;
        synchronized (lines) {
            for (SmsGatewayLine line : lines) {
                // Clearing active ends each loop after its current round, and the release cuts its
                // wait short.
                line.active = false;
                line.permits.release();
            }
            // Lines leave the list at once, while their threads may still be finishing a round.
            lines.clear();
        }
    }

    @Override
    public void onDestroy() {
        stopLines();
        // Matches the registration in SmsSender's constructor.
        unregisterReceiver(sender);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; other code reaches the service through intents and the static
        // instance.
        return null;
    }
}
