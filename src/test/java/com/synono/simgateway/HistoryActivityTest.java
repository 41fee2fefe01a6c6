package com.synono.simgateway;

import static com.synono.simgateway.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import agent.AgentServer;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.gateway.GatewayApi;
import app.gateway.GatewayPrefs;
import app.gateway.SimSlots;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The history screen opened from the main screen, paging through the server's records. */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    private AgentServer server;
    private Application app;

    @Before
    public void setUp() {
        server = AgentServer.start(0);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private HistoryActivity openFromMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // find walks the whole view tree for a TextView with exactly this text.
        find(main.getWindow().getDecorView(), "Message history").performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The intent must carry the line number, 1 for the only paired line.
        assertEquals(1, intent.getIntExtra("line", 0));
        return Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheRecordsAndLoadsMoreUntilNoneIsLeft() throws Exception {
        SimSlots.registerDevice(app, 1, "http://127.0.0.1:" + server.port(), server.pairingCode());
        String last = null;
        for (int i = 1; i <= 21; i++) {
            // The numbers run from +2348000000011 to +2348000000031, so the newest job has the
            // highest number.
            last = server.queue("+23480000000" + (10 + i), "message " + i);
        }
        GatewayApi api = new GatewayApi(new GatewayPrefs(app, 1));
        // One poll hands out all 21 jobs, and only the last of them is then reported failed.
        api.poll();
        api.report(last, "failed", "no signal");

        HistoryActivity history = openFromMainScreen();
        // The first page holds 20 rows, newest first.
        await(() -> history.list.getChildCount() == 20);
        ViewGroup newest = (ViewGroup) history.list.getChildAt(0);
        // Each record is a group whose first child is a row of number and status; its second child
        // is the detail line and its last child holds the error.
        ViewGroup row = (ViewGroup) newest.getChildAt(0);
        assertEquals("+2348000000031", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("Failed", ((TextView) row.getChildAt(1)).getText().toString());
        // The detail line names who asked the job, then a day, a short month, a year and a 24-hour
        // time.
        assertTrue(((TextView) newest.getChildAt(1)).getText().toString()
                .matches("Asked by operator  \u00b7  \\d{1,2} \\w{3} \\d{4}, \\d\\d:\\d\\d"));
        assertEquals("no signal", ((TextView) newest.getChildAt(newest.getChildCount() - 1)).getText().toString());
        // Load more stays visible while records remain on the server.
        assertEquals(View.VISIBLE, history.loadMoreButton.getVisibility());

        history.loadMoreButton.performClick();
        // The one remaining record, the oldest, is appended, and Load more hides because nothing
        // is left.
        await(() -> history.list.getChildCount() == 21);
        ViewGroup oldest = (ViewGroup) ((ViewGroup) history.list.getChildAt(20)).getChildAt(0);
        assertEquals("+2348000000011", ((TextView) oldest.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, history.loadMoreButton.getVisibility());
    }

    @Test
    public void failedLoadSaysSoAndOffersNoMore() throws Exception {
        SimSlots.registerDevice(app, 1, "http://127.0.0.1:" + server.port(), server.pairingCode());
        // With the server stopped, the screen's first load fails.
        server.stop();
        HistoryActivity history = openFromMainScreen();
        await(() -> !history.loading);
        assertEquals("Could not load. Check the connection and try again.", history.status.getText().toString());
        assertEquals(View.GONE, history.loadMoreButton.getVisibility());
        assertEquals(0, history.list.getChildCount());
    }

    /**
     * A depth-first search that returns the first matching view, or null if none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
