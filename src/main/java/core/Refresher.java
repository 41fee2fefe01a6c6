/*
 * Redraws the main screen every few seconds while it is shown: MainActivity posts it on its handler
 * in onResume and removes it in onPause, and each run posts itself again.
 */
package core;

import com.synono.simgateway.MainActivity;

public final class Refresher implements Runnable {
    public final int seconds;
    public final MainActivity activity;

    public Refresher(int seconds, MainActivity mainActivity) {
        this.seconds = seconds;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        mainActivity.render();
        mainActivity.getHandler().postDelayed(this, this.seconds * 1000L);
    }
}
