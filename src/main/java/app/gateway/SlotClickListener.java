/*
 * Passes a tap on a line's view to the activity, which selects the line at the index given when
 * the listener was created.
 */
package app.gateway;

import android.view.View;

import com.synono.simgateway.MainActivity;

public final class SlotClickListener implements View.OnClickListener {
    public final int slotIndex;
    public final MainActivity activity;

    public SlotClickListener(MainActivity activity, int slotIndex) {
        this.activity = activity;
        this.slotIndex = slotIndex;
    }

    @Override
    public final void onClick(View p) {
        this.activity.selectLine(this.slotIndex);
    }
}
