/*
 * Shows a background task's result on the UI thread. Case 0 finishes pairing for PairTask, and any
 * other id finishes a SIM settings save for SaveSimTask.
 */
package app.gateway;

import android.view.View;

import com.synono.simgateway.MainActivity;

public final class UiMessageRunnable implements Runnable {
    public final int caseId;
    public final MainActivity activity;
    public final String message;

    public UiMessageRunnable(MainActivity mainActivity, String message, int caseId) {
        this.caseId = caseId;
        this.activity = mainActivity;
        this.message = message;
    }

    @Override
    public final void run() {
        String message = this.message;
        MainActivity mainActivity = this.activity;
        switch (this.caseId) {
            // The pair button comes back on for success and failure alike, so the user can retry.
            // This path also calls render, which the save path does not.
            case 0:
                View view = mainActivity.pairBtn;
                if (view == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("pairBtn");
                    throw null;
                }
                view.setEnabled(true);
                mainActivity.showToast(message);
                mainActivity.refresh(true);
                mainActivity.render();
                return;
            default:
                mainActivity.showToast(message);
                mainActivity.refresh(true);
                return;
        }
    }
}
