/*
 * Handles a tap on one SIM slot entry. It records the slot as the activity's current choice and,
 * when SIM details are known, fills in the number field and network from them before redrawing.
 */
package app.gateway;

import android.view.View;
import android.widget.TextView;

import com.synono.simgateway.MainActivity;

public final class SimSlotClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int slot;
    public final Sim simInfo;

    public SimSlotClickListener(MainActivity mainActivity, int slot, Sim sim) {
        this.activity = mainActivity;
        this.slot = slot;
        this.simInfo = sim;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        mainActivity.simSlot = this.slot;
        Sim sim = this.simInfo;
        // With no SIM info only the slot changes. An empty carrier, or a blank number,
        // leaves the activity's current value in place.
        if (sim != null) {
            String number = sim.number;
            if (!kotlin.text.StringsKt.isBlank(number)) {
                TextView textView = mainActivity.simNumber;
                if (textView == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("simNumber");
                    throw null;
                }
                textView.setText(number);
            }

            if (sim.normalizedCarrier().length() > 0) {
                mainActivity.network = sim.normalizedCarrier();
            }
        }
        mainActivity.refresh(false);
        mainActivity.updateNetworkLabel();
    }
}
