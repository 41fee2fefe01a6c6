package com.synono.simgateway;

import static com.synono.simgateway.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import agent.AgentServer;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import app.gateway.GatewayApi;
import app.gateway.GatewayConfig;
import app.gateway.GatewayPrefs;
import app.gateway.Job;
import app.gateway.SimSlots;
import app.gateway.SmsGatewayLine;
import com.google.firebase.messaging.FirebaseMessaging;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** The service's lines and their loop, sending and its results, the licence gate, airtime, SIM change, push token. */
@RunWith(RobolectricTestRunner.class)
public class GatewayServiceTest {
    private AgentServer server;
    private Application app;
    private GatewayPrefs prefs;
    private ServiceController<GatewayService> controller;

    @Before
    public void setUp() throws Exception {
        // Only SEND_SMS is granted here; tests that read SIMs or dial USSD grant their extra
        // permissions themselves.
        server = AgentServer.start(0);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.SEND_SMS");
        prefs = new GatewayPrefs(app, 1);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The service is destroyed before the server stops, so its line threads are not left
            // calling a server that is gone.
            controller.destroy();
        }
        server.stop();
    }

    /** Pairs line 1; the daily version ping is marked done so no test reaches the maker's host. */
    private Map<String, Object> pair() throws Exception {
        SimSlots.registerDevice(app, 1, "http://127.0.0.1:" + server.port(), server.pairingCode());
        prefs.linePrefs.edit().putLong("ping_try_at", System.currentTimeMillis()).apply();
        // The map returned is the one the server answers with for this device, so tests put values
        // into it to shape later config replies.
        return server.config(server.deviceSecrets().get(0));
    }

    private GatewayService start() {
        // startCommand(0, 1) passes no flags and start id 1, which starts the line loop just as a
        // real start would.
        controller = Robolectric.buildService(GatewayService.class).create().startCommand(0, 1);
        return controller.get();
    }

    private GatewayService startPaired() throws Exception {
        pair();
        return start();
    }

    private void simsInPhone(SubscriptionInfo... sims) {
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sims);
    }

    private static SubscriptionInfo sim(int subId, String carrier) {
        // Every SIM is placed at index 0, so whichever subscription is active shows as SIM 1.
        return SubscriptionInfoBuilder.newBuilder().setId(subId).setSimSlotIndex(0).setCarrierName(carrier)
                .buildSubscriptionInfo();
    }

    /** Wakes the line and waits until it has begun the round after the next, so the next one ran in full. */
    private void twoMoreRounds(GatewayService service) throws InterruptedException {
        // Each round sends one heartbeat, so the heartbeat count is used to count rounds.
        int seen = server.heartbeats().size();
        service.nudge();
        await(() -> server.heartbeats().size() > seen);
        service.nudge();
        await(() -> server.heartbeats().size() > seen + 1);
    }

    @Test
    public void startRunsALineAndStopEndsIt() throws Exception {
        GatewayService service = startPaired();
        // The static running flag is set once the service has started, and the STOP command below
        // clears it.
        assertTrue(GatewayService.running);
        SmsGatewayLine line = service.line(1);
        assertNotNull(line);
        await(() -> !server.heartbeats().isEmpty());
        await(() -> prefs.linePrefs.contains("push_sent")); // the first round has ended
        // STOP, sent as a new start command, ends the line thread, removes the line and leaves
        // Stopped as its status.
        service.onStartCommand(new Intent(app, GatewayService.class).setAction(GatewayService.STOP), 0, 2);
        line.lineThread.join(5000);
        assertFalse(line.lineThread.isAlive());
        assertFalse(GatewayService.running);
        assertNull(service.line(1));
        assertEquals("Stopped", prefs.linePrefs.getString("status", ""));
    }

    @Test
    public void lineLoopSavesConfigAndHandsQueuedJobToSending() throws Exception {
        Map<String, Object> config = pair();
        config.put("sim_slot", 1);
        config.put("sender_label", "Office");
        String id = server.queue("+2348000000001", "hello");
        start();
        // Pairing gives no licence, so the queued job is reported failed with Licence ended
        // instead of being sent.
        await(() -> !server.reports().isEmpty());
        assertEquals(id, server.reports().get(0).get("job_id"));
        assertEquals("failed", server.reports().get(0).get("state"));
        assertEquals("Licence ended", server.reports().get(0).get("error"));
        // Exactly one heartbeat so far, so the job was handled within the first round.
        assertEquals(1, server.heartbeats().size());
        assertEquals(1, prefs.getSlot());
        assertEquals("Office", prefs.getLabel());
        // The status text joins Online, the slot and the label with middle dots.
        assertEquals("Online \u00b7 SIM 1 \u00b7 Office", prefs.linePrefs.getString("status", ""));
    }

    @Test
    public void pushTokenIsSentOnceAndKept() throws Exception {
        GatewayService service = startPaired();
        // The line is expected to upload this token once and record it under push_sent.
        String token = FirebaseMessaging.getInstance().a();
        await(() -> token.equals(prefs.linePrefs.getString("push_sent", "")));
        assertEquals(token, server.lastPushToken());
        // The stand-in keeps only the last token, so a marker shows whether the line posts again.
        GatewayApi.request(new GatewayApi(prefs), "/push-token", new JSONObject().put("token", "marker"), 12);
        twoMoreRounds(service);
        // The marker is still the last token, so the line did not post its token again once
        // push_sent matched.
        assertEquals("marker", server.lastPushToken());
    }

    @Test
    public void sentDeliveredAndFailedResultsReachTheServer() throws Exception {
        // SmsManager.getDefault() needs the ISms binder, which Robolectric lacks; a SIM's own manager does not.
        simsInPhone(sim(7, "MTN NG"));
        GatewayService service = startPaired();
        SmsGatewayLine line = service.line(1);
        await(() -> line.lastPollAt > 0); // the next poll is a minute away, so the job below stays ours
        // Twenty repeats of ten characters make 200, more than the 160 one GSM text holds, so the
        // message is split into two parts.
        String body = "long text ".repeat(20);
        String id = server.queue("+2348000000001", body);
        // The job goes straight to the sender, outside the poll loop.
        service.sender.send(new Job(id, "+2348000000001", body, Long.MAX_VALUE), 1, 1);

        ShadowSmsManager.TextMultipartParams sms =
                shadowOf(SmsManager.getSmsManagerForSubscriptionId(7)).getLastSentMultipartTextMessageParams();
        assertEquals("+2348000000001", sms.getDestinationAddress());
        assertEquals(2, sms.getParts().size());
        assertEquals(body, String.join("", sms.getParts()));
        // Only the last part carries sent and delivery intents and the first part's entries are
        // null, so each message gives a single result.
        assertNull(sms.getSentIntents().get(0));
        PendingIntent sent = sms.getSentIntents().get(1);
        PendingIntent delivered = sms.getDeliveryIntents().get(1);

        // RESULT_OK on the sent intent reports sent and raises sent_today to 1.
        sent.send(app, Activity.RESULT_OK, null);
        await(() -> server.reports().size() == 1);
        assertEquals("sent", server.reports().get(0).get("state"));
        assertEquals(1, prefs.linePrefs.getInt("sent_today", 0));
        delivered.send(app, Activity.RESULT_OK, null);
        await(() -> server.reports().size() == 2);
        assertEquals("delivered", server.reports().get(1).get("state"));
        // Firing the same sent intent with a failure code reports failed and puts the code in the
        // error; the generic failure code is 1, giving SMS failed (1).
        sent.send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        await(() -> server.reports().size() == 3);
        assertEquals(id, server.reports().get(2).get("job_id"));
        assertEquals("failed", server.reports().get(2).get("state"));
        assertEquals("SMS failed (1)", server.reports().get(2).get("error"));
    }

    @Test
    public void withoutLicenceJobFailsAndExpiredJobIsDropped() throws Exception {
        pair();
        controller = Robolectric.buildService(GatewayService.class).create(); // no line loop to poll the jobs
        // A line built by hand lets the test call heartbeat and sendSms directly.
        SmsGatewayLine line = new SmsGatewayLine(controller.get(), 1);
        GatewayConfig config = line.gatewayApi.heartbeat(90, "1.0", null, false);
        String expired = server.queue("+2348000000001", "too late");
        String id = server.queue("+2348000000001", "hello");
        // This job expired a second ago, so it is dropped without any report.
        line.sendSms(new Job(expired, "+2348000000001", "too late", System.currentTimeMillis() - 1000), config);
        line.sendSms(new Job(id, "+2348000000001", "hello", Long.MAX_VALUE), config);
        await(() -> !server.reports().isEmpty()); // reports go out in order, so one for the expired job would be first
        assertEquals(id, server.reports().get(0).get("job_id"));
        assertEquals("failed", server.reports().get(0).get("state"));
        assertEquals("Licence ended", server.reports().get(0).get("error"));
    }

    @Test
    public void ussdReplyBecomesTheSavedAndReportedAirtime() throws Exception {
        String reply = "Your Main Balance is N1,250.50. Dial *312# for data.";
        shadowOf(app).grantPermissions("android.permission.CALL_PHONE");
        simsInPhone(sim(5, "MTN NG"));
        // This subclass answers USSD on the given handler: *556# gets the reply above, and any
        // other code fails with -1.
        TelephonyManager simTelephony = new TelephonyManager(app) {
            @Override
            public void sendUssdRequest(String code, UssdResponseCallback callback, Handler handler) {
                TelephonyManager tm = this;
                handler.post(() -> {
                    if (code.equals("*556#")) {
                        callback.onReceiveUssdResponse(tm, code, reply);
                    } else {
                        callback.onReceiveUssdResponseFailed(tm, code, -1);
                    }
                });
            }
        };
        // Registered for subscription 5, the SIM the line uses, so the service's USSD request
        // reaches this subclass.
        shadowOf(app.getSystemService(TelephonyManager.class)).setTelephonyManagerForSubscriptionId(5, simTelephony);
        Map<String, Object> config = pair();
        config.put("sim_slot", 1);
        // balance_codes decides which code the line dials, and *556# is the only code that gets
        // the reply.
        config.put("balance_codes", List.of("*556#"));
        GatewayService service = start();
        // A missing airtime value reads as -1 here, so any value of 0 or more means the reply was
        // parsed and saved.
        await(() -> prefs.linePrefs.getFloat("airtime", -1f) >= 0);
        assertEquals(1250.5f, prefs.linePrefs.getFloat("airtime", -1f), 0.001f);
        assertEquals(reply, prefs.linePrefs.getString("airtime_note", ""));
        // The next heartbeat carries the saved airtime to the server.
        service.nudge();
        await(() -> server.heartbeats().size() > 1);
        assertEquals(1250.5, ((Number) server.heartbeats().get(1).get("airtime")).doubleValue(), 0.001);
    }

    @Test
    public void simChangeIsNoticedAndReported() throws Exception {
        // READ_PHONE_STATE lets the line read the SIM's carrier name.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        simsInPhone(sim(1, "MTN NG"));
        GatewayService service = startPaired();
        await(() -> !server.settings().isEmpty());
        // sim_seen combines the SIM slot with the carrier name.
        assertEquals("SIM 1 \u00b7 MTN NG", server.settings().get(0).get("sim_seen"));
        assertFalse(server.settings().get(0).containsKey("network")); // the first SIM is only recorded
        // Replacing subscription 1 with 2 at the same index looks like a new SIM in slot 1.
        simsInPhone(sim(2, "Airtel NG"));
        service.nudge();
        await(() -> server.settings().size() > 1);
        assertEquals("SIM 1 \u00b7 Airtel NG", server.settings().get(1).get("sim_seen"));
        // On a change, the carrier name is turned into a lowercase network key that is reported
        // and saved, and a notice is stored for the main screen.
        assertEquals("airtel", server.settings().get(1).get("network"));
        await(() -> "airtel".equals(prefs.getNetwork()));
        assertEquals("The SIM in slot 1 changed to Airtel NG. Check the number below.",
                prefs.linePrefs.getString("sim_notice", ""));
    }
}
