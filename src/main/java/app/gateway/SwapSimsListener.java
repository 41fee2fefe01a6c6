package app.gateway;

import android.content.DialogInterface;

import com.synono.simgateway.MainActivity;

public final class SwapSimsListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public SwapSimsListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        new Thread(new MainActionTask(this.activity, 6)::invoke).start();
    }
}
