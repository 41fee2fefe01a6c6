/*
 * Holds the app's fixed colours as ARGB ints, parsed once from hex strings when the class is first
 * loaded.
 */
package app.gateway;

import android.graphics.Color;

public abstract class Palette {
    public final static int BG_DEEP;
    public final static int BG_CARD;
    public final static int BORDER;
    public final static int TEXT_PRIMARY;
    public final static int TEXT_MUTED;
    public final static int ACCENT;
    public final static int ACCENT_LIGHT;
    public final static int DANGER_PINK;
    public final static int SUCCESS_GREEN;
    public final static int WARNING_AMBER;
    public final static int ERROR_RED;

    static {
        BG_DEEP = Color.parseColor("#0A0714");
        BG_CARD = Color.parseColor("#140F26");
        BORDER = Color.parseColor("#2A2145");
        TEXT_PRIMARY = Color.parseColor("#EDE9FE");
        TEXT_MUTED = Color.parseColor("#9C93B8");
        ACCENT = Color.parseColor("#7C3AED");
        ACCENT_LIGHT = Color.parseColor("#A78BFA");
        DANGER_PINK = Color.parseColor("#DB2777");
        SUCCESS_GREEN = Color.parseColor("#34D399");
        WARNING_AMBER = Color.parseColor("#FBBF24");
        ERROR_RED = Color.parseColor("#F87171");
    }
}
