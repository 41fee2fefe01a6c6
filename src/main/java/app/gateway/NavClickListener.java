/*
 * Handles a tap on the SIM form's network field. It offers the networks that Sim.normalizedCarrier
 * knows and puts the one picked into the activity's network before redrawing the label.
 */
package app.gateway;

import android.app.AlertDialog;
import android.view.View;

import com.synono.simgateway.MainActivity;

public final class NavClickListener implements View.OnClickListener {
    // Carrier codes as Sim.normalizedCarrier returns them, and the names shown for them.
    private static final String[] CODES = {"mtn", "airtel", "glo", "9mobile"};
    private static final String[] NAMES = {"MTN", "Airtel", "Glo", "9mobile"};

    public final MainActivity activity;
    public final int caseId;

    public NavClickListener(MainActivity mainActivity, int caseId) {
        this.activity = mainActivity;
        this.caseId = caseId;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        new AlertDialog.Builder(mainActivity).setTitle("Network").setItems(NAMES, (dialog, which) -> {
            mainActivity.network = CODES[which];
            mainActivity.updateNetworkLabel();
        }).show();
    }
}
