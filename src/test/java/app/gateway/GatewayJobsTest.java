package app.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import agent.AgentServer;
import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pairing, heartbeat, poll, report and history against the stand-in agent server. */
@RunWith(RobolectricTestRunner.class)
public class GatewayJobsTest {
    private AgentServer server;
    private Context context;

    @Before
    public void setUp() {
        // Port 0 lets the server take any free port, and url() reads that port back, so tests
        // never compete for a fixed one.
        server = AgentServer.start(0);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String url() {
        return "http://127.0.0.1:" + server.port();
    }

    private GatewayApi pair() throws Exception {
        SimSlots.registerDevice(context, 1, url(), server.pairingCode());
        return new GatewayApi(new GatewayPrefs(context, 1));
    }

    @Test
    public void pairingStoresTheDeviceSecret() throws Exception {
        GatewayApi api = pair();
        assertTrue(api.prefs.hasApiKey());
        // deviceSecrets() lists the keys the server handed out in order, so the first pairing's
        // key is at index 0.
        assertEquals(server.deviceSecrets().get(0), api.prefs.getApiKey());
        // Pairing also marks the line active, so the active slot list holds just 1.
        assertEquals("[1]", SimSlots.activeSlots(context).toString());
    }

    @Test
    public void wrongPairingCodeIsRefused() {
        try {
            SimSlots.registerDevice(context, 1, url(), "WRONG");
            fail("paired with a wrong code");
        } catch (Exception e) {
            assertEquals("Wrong pairing code", e.getMessage());
        }
        // A refused pairing must leave no key saved for the line.
        assertFalse(new GatewayPrefs(context, 1).hasApiKey());
    }

    @Test
    public void heartbeatPollAndReportReachTheServer() throws Exception {
        GatewayApi api = pair();
        // The first argument is the battery level the server records; it comes back as a JSON
        // number read as a Long, hence 80L.
        GatewayConfig config = api.heartbeat(80, "1.0", 250.0, false);
        assertTrue(config.enabled);
        assertEquals(80L, server.heartbeats().get(0).get("battery"));
        String id = server.queue("+2348000000001", "hello");
        PollResult result = api.poll();
        assertEquals(1, result.jobs.size());
        Job job = (Job) result.jobs.get(0);
        assertEquals(id, job.id);
        assertEquals("+2348000000001", job.to);
        assertEquals("hello", job.body);
        assertTrue(job.expiresAtMs > System.currentTimeMillis());
        // intervalMs is the server's poll delay, 60000 ms from this server.
        assertEquals(60000L, result.intervalMs);
        // A second poll returns nothing, so each queued job is handed out only once.
        assertEquals(0, api.poll().jobs.size());
        api.report(id, "failed", "no signal");
        Map<String, Object> report = server.reports().get(0);
        assertEquals("failed", report.get("state"));
        assertEquals("no signal", report.get("error"));
        // Page 1 of history shows that the report reached the server: one record, with the
        // reported state as its status.
        HistoryPage page = GatewayApi.history(api, 1, "");
        assertEquals(1, page.total);
        assertEquals("failed", ((HistoryItem) page.items.get(0)).status);
    }

    @Test
    public void settingsAreSavedAndComeBackInTheConfig() throws Exception {
        GatewayApi api = pair();
        GatewayConfig config = api.updateSettings(2, "Shop", null, null);
        assertEquals(2, config.simSlot);
        assertEquals("Shop", config.senderLabel);
        // A null network is left out of the request body rather than sent as null.
        assertFalse(server.settings().get(0).containsKey("network"));
    }

    @Test
    public void unknownKeyIsARejectedPhone() throws Exception {
        GatewayApi api = pair();
        // A key the server never issued must raise PhoneRejectedException, not a plain error.
        api.prefs.setApiKey("not-a-key");
        try {
            api.heartbeat(50, "1.0", null, false);
            fail("heartbeat passed with an unknown key");
        } catch (Exception e) {
            assertTrue(e instanceof PhoneRejectedException);
        }
    }

    @Test
    public void serverAndNetworkErrorsKeepTheKey() throws Exception {
        GatewayApi api = pair();
        try {
            api.report("job-99", "sent", null);
            fail("report of an unknown job passed");
        } catch (Exception e) {
            assertEquals("No such job", e.getMessage());
        }
        // With the server stopped, the next call fails to connect and surfaces as an IOException.
        server.stop();
        try {
            api.heartbeat(50, "1.0", null, false);
            fail("heartbeat passed with the server down");
        } catch (Exception e) {
            assertTrue(e instanceof java.io.IOException);
        }
        // Neither the server's error nor the network failure clears the saved key.
        assertNotNull(api.prefs.getApiKey());
    }
}
