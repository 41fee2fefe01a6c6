package com.synono.simgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import agent.AgentServer;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.gateway.GatewayPrefs;
import app.gateway.Job;
import app.gateway.SimSlots;
import app.gateway.SmsGatewayLine;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The service's lines, sending and its results, the licence stop, and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class GatewayServiceTest {
    private AgentServer server;
    private Application app;
    private ServiceController<GatewayService> controller;

    @Before
    public void setUp() throws Exception {
        server = AgentServer.start(0);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.SEND_SMS");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
    }

    private GatewayService startPaired() throws Exception {
        SimSlots.registerDevice(app, 1, "http://127.0.0.1:" + server.port(), server.pairingCode());
        controller = Robolectric.buildService(GatewayService.class).create().startCommand(0, 1);
        return controller.get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void lineSendsHeartbeatAndPushToken() throws Exception {
        GatewayService service = startPaired();
        assertTrue(GatewayService.running);
        await(() -> !server.heartbeats().isEmpty());
        await(() -> server.lastPushToken() != null);
        GatewayPrefs prefs = new GatewayPrefs(app, 1);
        await(() -> server.lastPushToken().equals(prefs.linePrefs.getString("push_sent", "")));
        await(() -> prefs.linePrefs.getString("status", "").startsWith("Online"));
        service.onStartCommand(new Intent(app, GatewayService.class).setAction(GatewayService.STOP), 0, 2);
        assertFalse(GatewayService.running);
        assertEquals("Stopped", prefs.linePrefs.getString("status", ""));
    }

    @Test
    public void pairedLineWithoutLicenceFailsTheJob() throws Exception {
        GatewayService service = startPaired();
        String id = server.queue("+2348000000001", "hello");
        SmsGatewayLine line = new SmsGatewayLine(service, 1);
        line.sendSms(new Job(id, "+2348000000001", "hello", Long.MAX_VALUE),
                line.gatewayApi.heartbeat(90, "1.0", null, false));
        await(() -> !server.reports().isEmpty());
        assertEquals("failed", server.reports().get(0).get("state"));
        assertEquals("Licence ended", server.reports().get(0).get("error"));
    }

    @Test
    public void mainScreenShowsAnUnpairedLine() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(find(activity.getWindow().getDecorView(), "Not paired yet"));
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
