/*
 * Keeps the top and bottom panels clear of the system bars. On each insets pass it sets fixed dp
 * padding, adding the top inset to the top panel's top edge and the bottom inset to the bottom
 * panel's bottom edge.
 */
package app.gateway;

import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import com.synono.simgateway.MainActivity;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;
    public final LinearLayout bottomPanel;
    public final LinearLayout topPanel;

    /**
     * The first layout argument is the top panel and the third is the bottom one; swapping them
     * would pad the wrong edges.
     */
    public InsetsPaddingListener(LinearLayout linearLayout, MainActivity mainActivity, LinearLayout linearLayout2) {
        this.topPanel = linearLayout;
        this.activity = mainActivity;
        this.bottomPanel = linearLayout2;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(v, "v");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(insets, "insets");
        this.topPanel.setPadding(this.activity.dp(20), this.activity.dp(28) + insets.getSystemWindowInsetTop(), this.activity.dp(20), this.activity.dp(26));
        this.bottomPanel.setPadding(this.activity.dp(16), this.activity.dp(2), this.activity.dp(16), this.activity.dp(28) + insets.getSystemWindowInsetBottom());
        // The insets are returned unchanged, so they are not consumed and stay available to the
        // rest of the view hierarchy.
        return insets;
    }
}
