/*
 * Forwards a view click to an E0.a_2 task such as MainActionTask by calling its a() method and
 * dropping the result.
 */
package app.gateway;

import android.view.View;

import com.synono.simgateway.MainActivity;

public final class DelegatingClickListener implements View.OnClickListener {
    public final int caseId;
    public final E0.a_2 target;

    public DelegatingClickListener(E0.a_2 task, int caseId) {
        this.caseId = caseId;
        this.target = task;
    }

    @Override
    public final void onClick(View view) {
        // Every caseId value leads to the same call, so the id has no effect on behaviour.
        switch (this.caseId) {
            case 0:
                int defaultSlot = MainActivity.DEFAULT_SLOT;
                this.target.a();
                break;
            default:
                int defaultSlot2 = MainActivity.DEFAULT_SLOT;
                this.target.a();
                break;
        }
    }
}
