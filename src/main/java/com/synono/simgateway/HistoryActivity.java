/*
 * The message-history screen MainActivity opens with the extra "line". It is built in code in the
 * app's dark colours: a title, a status text, the list of message cards and a "Load more" button.
 * Pages are fetched with GatewayApi.history off the main thread, and TaskRunner's history branch
 * renders each page into this activity on the main thread.
 */
package com.synono.simgateway;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.gateway.GatewayApi;
import app.gateway.GatewayPrefs;
import app.gateway.HistoryPage;
import app.gateway.Palette;
import app.tasks.TaskRunner;

import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class HistoryActivity extends Activity {
    public final int colorFailed = Palette.ERROR_RED;
    public final int colorAccent = Palette.ACCENT_LIGHT;
    public final int colorDelivered = Palette.SUCCESS_GREEN;
    public final int colorPending = Palette.WARNING_AMBER;
    public final int colorText = Palette.TEXT_PRIMARY;
    public final int colorSurface = Palette.BG_CARD;
    public final int colorBorder = Palette.BORDER;
    public final int colorMuted = Palette.TEXT_MUTED;
    // Record times are shown in the device's zone, e.g. "3 Mar 2025, 14:05".
    public final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.US);

    // Line (1 or 2) whose history is shown, from the "line" extra.
    public int slot;
    // True while a page is being fetched, so a second tap asks for nothing.
    public boolean loading;
    // Last page loaded; 0 while none has loaded.
    public int offset;
    // Number of pages the server reported with the last page.
    public int line;
    public TextView status;
    public LinearLayout list;
    public Button loadMoreButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slot = getIntent().getIntExtra("line", 1);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(28), dp(16), dp(28));
        root.addView(makeLabel("Message history", 22.0F, colorText, true));

        status = makeLabel("Loading...", 13.0F, colorMuted, false);
        status.setPadding(0, dp(8), 0, 0);
        root.addView(status);

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);

        // Outlined like MainActivity's secondary buttons; hidden until a page says more are left.
        loadMoreButton = new Button(this);
        loadMoreButton.setText("Load more");
        loadMoreButton.setAllCaps(false);
        loadMoreButton.setTextSize(15.0F);
        loadMoreButton.setTypeface(Typeface.DEFAULT_BOLD);
        loadMoreButton.setStateListAnimator(null);
        loadMoreButton.setTextColor(Palette.ACCENT_LIGHT);
        loadMoreButton.setBackground(roundedBackground(Color.TRANSPARENT, 14, colorBorder));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        buttonParams.topMargin = dp(14);
        loadMoreButton.setLayoutParams(buttonParams);
        loadMoreButton.setVisibility(View.GONE);
        loadMoreButton.setOnClickListener(v -> load());
        root.addView(loadMoreButton);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Palette.BG_DEEP);
        scroll.setFillViewport(true);
        scroll.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);

        getWindow().setStatusBarColor(Palette.BG_DEEP);
        getWindow().setNavigationBarColor(Palette.BG_DEEP);

        load();
    }

    /**
     * Fetches the page after the last one loaded on a background thread and hands the result, or
     * null when the fetch failed, to TaskRunner's history branch on the main thread.
     */
    public void load() {
        if (loading) {
            return;
        }
        loading = true;
        loadMoreButton.setEnabled(false);
        int next = offset + 1;
        new Thread(() -> {
            HistoryPage page;
            try {
                page = GatewayApi.history(new GatewayApi(new GatewayPrefs(this, slot)), next, "");
            } catch (Throwable t) {
                page = null;
            }
            // 9 is outside 0 to 8, so TaskRunner renders the page.
            runOnUiThread(new TaskRunner(this, page, 9));
        }).start();
    }

    public TextView makeLabel(String text, float size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    /**
     * For example ("picked up", 1.23) gives "picked up 1.2 s"; a null value gives null so the
     * timing is left out.
     */
    public static String formatSeconds(String label, Double seconds) {
        if (seconds == null) {
            return null;
        }
        return label + " " + String.format(Locale.US, "%.1f", seconds) + " s";
    }

    /** Rounded fill with a 1dp border in the stroke colour. */
    public GradientDrawable roundedBackground(int fill, int radiusDp, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /** Converts dp to pixels, truncating, as MainActivity.dp does. */
    public int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }
}
