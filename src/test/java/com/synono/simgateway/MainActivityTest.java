/*
 * Builds MainActivity under Robolectric and reads its public views to check what the screen shows
 * and what its buttons start. Line prefs and a local AgentServer supply the data behind it. Each
 * test first sets up its state (permissions, SIMs through the SubscriptionManager shadow, paired
 * lines and saved prefs) and then opens a fresh screen to read it. Several views are compared at
 * once as one string built by texts(). Clicks that reach the server are awaited, and clicks that
 * open other screens are checked through the next started intent. The last test advances the main
 * looper clock to check the five-second redraw and that it stops on pause.
 */
package com.synono.simgateway;

import static com.synono.simgateway.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import agent.AgentServer;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.TextView;
import app.gateway.GatewayPrefs;
import app.gateway.SimSlots;
import app.gateway.VersionConfig;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

/** The main screen: what it shows, pairing, SIM form and pickers, swap, links, update notices, redraw. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Tests grant these by index, so the order matters: 0 send, 1 receive, 2 phone state, 3 call.
     */
    private static final List<String> PERMS = List.of("android.permission.SEND_SMS",
            "android.permission.RECEIVE_SMS", "android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE");
    private AgentServer server;
    private Application app;
    private ServiceController<GatewayService> service;

    @Before
    public void setUp() {
        server = AgentServer.start(0);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Some tests start the gateway service, and it is destroyed before the server stops.
            service.destroy();
        }
        server.stop();
    }

    private String url() {
        return "http://127.0.0.1:" + server.port();
    }

    private GatewayPrefs pair(int line) throws Exception {
        SimSlots.registerDevice(app, line, url(), server.pairingCode());
        return new GatewayPrefs(app, line);
    }

    /** Two SIMs in the phone (subscriptions 11 and 12), readable by the app. */
    private void twoSims() {
        shadowOf(app).grantPermissions(PERMS.get(2));
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                sim(11, 0, "MTN Nigeria", "08031110000"), sim(12, 1, "Airtel", "08052220000"));
    }

    private static SubscriptionInfo sim(int id, int index, String carrier, String number) {
        return SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(index)
                .setCarrierName(carrier).setNumber(number).buildSubscriptionInfo();
    }

    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The views' texts joined by "|"; hidden reads "(gone)", a shown non-text view "(shown)". */
    private static String texts(View... views) {
        StringBuilder out = new StringBuilder();
        for (View v : views) {
            // GONE is checked first, so a hidden TextView reads (gone) rather than its text.
            out.append(out.length() == 0 ? "" : "|")
                    .append(v.getVisibility() == View.GONE ? "(gone)" : v instanceof TextView ? ((TextView) v).getText() : "(shown)");
        }
        return out.toString();
    }

    private static void idle(int seconds) {
        // idleFor runs the main looper tasks that fall due within the given time, which is what
        // fires the screen's delayed redraws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Action and data of the next activity the screen started. */
    private static String nextUrl(MainActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Only the android.intent.action. prefix is stripped, so settings actions keep their full
        // name.
        return started.getAction().replace("android.intent.action.", "") + " " + started.getDataString();
    }

    @Test
    public void mainScreenShowsStatusStatsPlanLicenceLinesAndPermissions() throws Exception {
        MainActivity a = open();
        // Unpaired, the status says so, airtime shows - and SIM shows Default, while the plan
        // note, the licence note and the numbers card stay hidden.
        assertEquals("Not paired yet|0|-|Default|(gone)|(gone)|Connect to your platform|(gone)",
                texts(a.statusText, a.statSent, a.statAirtime, a.statSim, a.planNote, a.licenceNote, a.pairTitle, a.numbersCard));
        assertEquals("○  Allow sending and receiving texts|○  Never put the app to sleep", texts(a.chkSms, a.chkBattery));
        // Without READ_PHONE_STATE the SIM list holds only this hint.
        assertEquals("Allow the permissions below to see the SIMs in this phone.", texts(a.simList.getChildAt(0)));

        twoSims();
        shadowOf(app).grantPermissions(PERMS.get(0), PERMS.get(1));
        // Having battery optimisation ignored ticks the sleep row.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        GatewayPrefs one = pair(1);
        pair(2);
        one.setStatus("Online · polling");
        one.linePrefs.edit().putString("day", LocalDate.now().toString())
                .putInt("sent_today", 3).putFloat("airtime", 1234.9f).putString("plan_state", "active")
                .putString("plan_expires", "2030-05-01T00:00:00Z").apply();
        MainActivity b = open();
        // Airtime is shown without its fraction, so 1234.9 reads ₦1,234.
        assertEquals("Online · polling|3|₦1,234|SIM 1|Plan active until 2030-05-01|Manage plan",
                texts(b.statusText, b.statSent, b.statAirtime, b.statSim, b.planNote, b.renewBtn));
        // With no check-in yet, the licence note says it is waiting.
        assertTrue(texts(b.licenceNote).startsWith("Waiting for the first check-in"));
        assertEquals("(gone)|SIM 1  ·  08031110000\nOnline · polling|SIM 2  ·  08052220000\nNot started",
                texts(b.pairCard, b.numberRows.get(0), b.numberRows.get(1)));
        assertEquals("✓  Allow sending and receiving texts|✓  Never put the app to sleep", texts(b.chkSms, b.chkBattery));
    }

    @Test
    public void pairButtonRegistersTheLineOrShowsWhyNot() throws Exception {
        MainActivity a = open();
        a.server.setText(url());
        a.pairBtn.performClick();
        // A server without a code only raises a toast, and nothing reaches the server.
        assertEquals("Enter the server and the pairing code", ShadowToast.getTextOfLatestToast());
        assertTrue(server.deviceSecrets().isEmpty());

        a.code.setText("WRONG");
        a.pairBtn.performClick();
        // The button is disabled while pairing runs and enabled again when it ends, so waiting on
        // it waits for the server's answer.
        await(a.pairBtn::isEnabled);
        assertEquals("Wrong pairing code", ShadowToast.getTextOfLatestToast());
        assertEquals("Not paired yet", texts(a.statusText));

        // The spaces around the code are trimmed before pairing.
        a.code.setText(" " + server.pairingCode() + " ");
        a.pairBtn.performClick();
        await(a.pairBtn::isEnabled);
        assertEquals("Paired", ShadowToast.getTextOfLatestToast());
        GatewayPrefs prefs = new GatewayPrefs(app, 1);
        assertEquals(server.deviceSecrets(), List.of(prefs.getApiKey()));
        assertEquals(url(), prefs.getServerUrl());
        // After pairing, the status becomes Not started and the pair card hides.
        assertEquals("Not started|(gone)", texts(a.statusText, a.pairCard));
    }

    @Test
    public void saveButtonSendsTheSimSettingsAndKeepsTheReturnedConfig() throws Exception {
        twoSims();
        GatewayPrefs prefs = pair(1);
        // A stored sim_notice is shown until the settings are saved, which clears it.
        prefs.linePrefs.edit().putString("sim_notice", "The SIM changed").apply();
        MainActivity a = open();
        assertEquals("The SIM changed", texts(a.simNotice));
        // Child 1 of the SIM list is the second SIM, subscription 12 at index 1.
        a.simList.getChildAt(1).performClick();
        a.simNumber.setText("0805 333 4444");
        a.simCard.getChildAt(a.simCard.indexOfChild(a.swapBtn) - 1).performClick(); // Save SIM settings
        await(() -> "Saved. Using SIM 2".equals(ShadowToast.getTextOfLatestToast()));
        // Save sends the chosen slot, the typed number as the sender label, the network taken from
        // the carrier and a sim_seen line that includes the number; JSON numbers come back as
        // Long.
        assertEquals(Map.of("sim_slot", 2L, "sender_label", "0805 333 4444", "network", "airtel",
                "sim_seen", "SIM 2 · Airtel · 08052220000"), server.settings().get(0));
        assertEquals("2 0805 333 4444 airtel", prefs.getSlot() + " " + prefs.getLabel() + " " + prefs.getNetwork());
        assertEquals("(gone)|0805 333 4444|Network:  AIRTEL  ▸", texts(a.simNotice, a.simNumber, a.simNetwork));
    }

    @Test
    public void simRowNetworkAndLinePickersChangeTheForm() throws Exception {
        twoSims();
        pair(1);
        MainActivity a = open();
        a.simList.getChildAt(1).performClick();
        // The list shows both SIMs and a default option, and the filled dot marks the chosen row.
        assertEquals("○  SIM 1 · MTN Nigeria · 08031110000|●  SIM 2 · Airtel · 08052220000|○  The phone's default SIM for texts",
                texts(a.simList.getChildAt(0), a.simList.getChildAt(1), a.simList.getChildAt(2)));
        assertEquals("08052220000|Network:  AIRTEL  ▸", texts(a.simNumber, a.simNetwork));

        a.simNetwork.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Glo
        assertEquals("Network:  GLO  ▸", texts(a.simNetwork));

        // The typed code is cleared when the form switches to adding a second number.
        a.code.setText("TYPED");
        // Row 2 offers to add a number because no line uses SIM 2 yet.
        assertEquals("＋  Add a second number on SIM 2", texts(a.numberRows.get(1)));
        a.numberRows.get(1).performClick();
        // The pair form keeps the current server URL, empties the code and takes a new title and
        // button text, and the SIM card hides.
        assertEquals("Add a second number|" + url() + "||Pair this SIM", texts(a.pairTitle, a.server, a.code, a.pairBtn));
        assertEquals(View.GONE, a.simCard.getVisibility());
    }

    @Test
    public void swapButtonSwapsTheSimsOfTwoLinkedLinesAfterConfirming() throws Exception {
        twoSims();
        pair(1);
        pair(2);
        // Settings posts made before the swap are counted, so the swap's two posts can be found
        // after them.
        int reported = server.settings().size();
        MainActivity a = open();
        assertEquals("●  This number uses SIM 1 · MTN Nigeria · 08031110000", texts(a.simList.getChildAt(0)));
        a.swapBtn.performClick();
        // The swap runs only after it is confirmed in the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> new GatewayPrefs(app, 2).getSlot() == 1 && server.settings().size() == reported + 2);
        GatewayPrefs one = new GatewayPrefs(app, 1);
        assertEquals("2 12", one.getSlot() + " " + one.getSimSub());
        assertEquals(2L, server.settings().get(reported).get("sim_slot"));
        assertEquals(1L, server.settings().get(reported + 1).get("sim_slot"));
        // The screen shows the swapped SIM without being reopened.
        await(() -> texts(a.simList.getChildAt(0)).contains("SIM 2"));
        assertEquals("●  This number uses SIM 2 · Airtel · 08052220000|SIM 2", texts(a.simList.getChildAt(0), a.statSim));
    }

    @Test
    public void bridgeCanBeStoppedAfterTheServerUnlinkedItsOnlyLine() throws Exception {
        GatewayPrefs prefs = pair(1);
        // With the line marked running but its credentials cleared, the toggle still offers Stop,
        // so the bridge can be shut down.
        prefs.setRunning(true);
        prefs.clearCredentials(); // what a line does when the server answers 401
        MainActivity a = open();
        assertEquals("Stop the bridge", texts(a.toggleBtn));
        assertTrue(a.toggleBtn.isEnabled());
        a.toggleBtn.performClick();
        assertFalse(prefs.isRunning());
        assertEquals("Start the bridge", texts(a.toggleBtn));
        // Once stopped with no paired line, Start is shown but disabled.
        assertFalse(a.toggleBtn.isEnabled());
    }

    @Test
    public void permissionBatteryAndPhoneSettingsRowsStartWhatTheyName() {
        MainActivity a = open();
        String pkg = " package:" + app.getPackageName();
        a.chkBattery.performClick();
        // Until the permission is allowed, the battery row opens the system request for this
        // package.
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS" + pkg, nextUrl(a));
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        a.chkBattery.performClick();
        assertEquals("Already allowed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // The phone settings row is found by its tag and opens this app's details page.
        a.getWindow().getDecorView().findViewWithTag("Allow background and auto-start (phone settings)").performClick();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS" + pkg, nextUrl(a));

        MainActivity b = open(); // one request at a time per screen
        a.chkSms.performClick();
        b.chkPhone.performClick();
        for (MainActivity asked : List.of(a, b)) {
            // Both the SMS row and the phone row ask for all four permissions in one request.
            assertTrue(Arrays.asList(shadowOf(asked).getLastRequestedPermission().requestedPermissions).containsAll(PERMS));
        }
    }

    @Test
    public void updateNoticesFollowTheVersionPingAndTheServerConfig() throws Exception {
        GatewayPrefs prefs = pair(1);
        VersionConfig.saveLatestVersionInfo(prefs, new JSONObject().put("latest", new JSONObject()
                .put("version", "9.9").put("notes", " Faster sending ").put("url", url() + "/latest")));
        MainActivity a = open();
        assertEquals("Update available: version 9.9\nFaster sending|(gone)", texts(a.newNote, a.updateNote));
        a.newBtn.performClick();
        assertEquals("VIEW " + url() + "/latest", nextUrl(a));

        // The server now requires 2.0, which the service's heartbeat picks up, pausing the line.
        server.config(prefs.getApiKey()).put("update", Map.of("required", true, "min_version", "2.0", "url", url() + "/update"));
        prefs.linePrefs.edit().putLong("ping_try_at", System.currentTimeMillis()).apply(); // no outside version ping
        service = Robolectric.buildService(GatewayService.class).create().startCommand(0, 1);
        await(() -> "Paused: update the app".equals(prefs.linePrefs.getString("status", "")));
        // The open screen needs a redraw, five seconds away, before it shows the new notice.
        idle(5);
        // A required update hides the optional update notice and shows the switch-off message in
        // its place.
        assertEquals("(gone)|This version is too old and has been switched off. Install 2.0 or newer.",
                texts(a.newNote, a.updateNote));
        a.updateBtn.performClick();
        assertEquals("VIEW " + url() + "/update", nextUrl(a));
    }

    @Test
    public void renewAndDashboardButtonsOpenTheUrlsTheyName() throws Exception {
        GatewayPrefs prefs = pair(1);
        // A grace plan with a config already seen shows Renew, and the licence note reads as
        // ended.
        prefs.linePrefs.edit().putString("server", "https://api.exampleco.example/")
                .putString("plan_state", "grace").putBoolean("config_seen", true).apply();
        MainActivity a = open();
        assertEquals("Renew", texts(a.renewBtn));
        a.renewBtn.performClick();
        // The dashboard URL comes from the saved server: the api. host prefix and the trailing
        // slash are dropped, and /dashboard/bridge is added.
        assertEquals("VIEW https://exampleco.example/dashboard/bridge", nextUrl(a));

        // The note gives that address without its scheme.
        assertTrue(texts(a.licenceNote).startsWith("Licence ended. Renew at exampleco.example/dashboard/bridge"));
        a.licenceBtn.performClick();
        // Only the form of the licence button's URL is checked, not its host.
        assertTrue(nextUrl(a).matches("VIEW https://[^/]+/dashboard/bridge"));
    }

    @Test
    public void screenRedrawsTheSavedStatusEveryFiveSecondsWhileResumed() throws Exception {
        GatewayPrefs prefs = pair(1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView status = controller.get().statusText;
        // The screen draws once as it opens, so a later status change waits for the Refresher to
        // run 5 seconds on.
        assertEquals("Not started", texts(status));
        prefs.setStatus("Online · polling");
        idle(4);
        // After 4 seconds nothing has been redrawn; the fifth second brings the first redraw.
        assertEquals("Not started", texts(status));
        idle(1);
        assertEquals("Online · polling", texts(status));

        // Pausing removes the Refresher, so ten idle seconds bring no redraw and the old status
        // stays.
        controller.pause();
        prefs.setStatus("Offline: no network");
        idle(10);
        assertEquals("Online · polling", texts(status));
    }
}
