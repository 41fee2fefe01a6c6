/*
 * Sends a job's text through the SmsManager of the SIM in the given slot. The sent and delivered
 * results come back as broadcasts, which this sender hands to the line's reportSms as "sent",
 * "failed" or "delivered".
 */
package app.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.synono.simgateway.GatewayService;

import java.util.ArrayList;
import java.util.List;

import app.gateway.Job;
import app.gateway.SmsGatewayLine;

/**
 * The constructor registers this receiver for both actions, and GatewayService.onDestroy
 * unregisters it.
 */
public final class SmsSender extends BroadcastReceiver {
    /**
     * Actions of the result broadcasts: result builds the intents with them, and onReceive tells
     * sent from delivered by action.
     */
    public static final String SENT = "com.synono.simgateway.SMS_SENT";
    public static final String DELIVERED = "com.synono.simgateway.SMS_DELIVERED";

    public final GatewayService service;

    public SmsSender(GatewayService service) {
        this.service = service;
        IntentFilter filter = new IntentFilter(SENT);
        filter.addAction(DELIVERED);
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 a receiver must say whether it is exported; here it is registered as not
            // exported.
            service.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            service.registerReceiver(this, filter);
        }
    }

    /** Sends the job from the SIM in simSlot (1-based); results are reported on line slotId. */
    public void send(Job job, int simSlot, int slotId) {
        SmsManager manager = managerFor(simSlot);
        // A body too long for one SMS is split into several parts, and a short one gives a single
        // part.
        ArrayList<String> parts = manager.divideMessage(job.body);
        ArrayList<PendingIntent> sent = new ArrayList<>();
        ArrayList<PendingIntent> delivered = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            // Only the last part reports, so a long text gives one result.
            boolean last = i == parts.size() - 1;
            sent.add(last ? result(SENT, job.id, slotId) : null);
            delivered.add(last ? result(DELIVERED, job.id, slotId) : null);
        }
        // A null service-centre address leaves the SIM's default in use.
        manager.sendMultipartTextMessage(job.to, null, parts, sent, delivered);
    }

    /**
     * simSlot is 1-based and getSimSlotIndex is 0-based, hence the minus one; with no matching
     * active subscription, e.g. slot 2 on a one-SIM phone, the default SmsManager sends instead.
     */
    private SmsManager managerFor(int simSlot) {
        SubscriptionManager subscriptions = service.getSystemService(SubscriptionManager.class);
        List<SubscriptionInfo> infos = subscriptions == null ? null : subscriptions.getActiveSubscriptionInfoList();
        if (infos != null) {
            for (SubscriptionInfo info : infos) {
                if (info.getSimSlotIndex() == simSlot - 1) {
                    return SmsManager.getSmsManagerForSubscriptionId(info.getSubscriptionId());
                }
            }
        }
        return SmsManager.getDefault();
    }

    private PendingIntent result(String action, String id, int slotId) {
        Intent intent = new Intent(action).setPackage(service.getPackageName()).putExtra("id", id).putExtra("line", slotId);
        // The request code differs per action and job id, so under FLAG_UPDATE_CURRENT a job's
        // sent and delivered intents, and those of other jobs, do not overwrite each other unless
        // their hashes collide.
        int request = (action + id).hashCode();
        return PendingIntent.getBroadcast(service, request, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsGatewayLine line = service.line(intent.getIntExtra("line", 1));
        String id = intent.getStringExtra("id");
        if (line == null || id == null) {
            return;
        }
        // Delivered is reported whatever the result code; for the sent action the result code
        // holds the outcome, and any code other than RESULT_OK reports failed with that code in
        // the error text.
        if (DELIVERED.equals(intent.getAction())) {
            line.reportSms(id, "delivered", null);
        } else if (getResultCode() == Activity.RESULT_OK) {
            line.reportSms(id, "sent", null);
        } else {
            line.reportSms(id, "failed", "SMS failed (" + getResultCode() + ")");
        }
    }
}
