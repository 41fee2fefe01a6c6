/*
 * Forwards a view click to a Function0 task such as MainActionTask by calling its invoke() method and
 * dropping the result.
 */
package app.gateway;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DelegatingClickListener implements View.OnClickListener {
    public final int caseId;
    public final Function0<Unit> target;

    public DelegatingClickListener(Function0<Unit> task, int caseId) {
        this.caseId = caseId;
        this.target = task;
    }

    @Override
    public final void onClick(View view) {
        // Every caseId value leads to the same call, so the id has no effect on behaviour.
        switch (this.caseId) {
            case 0:
                this.target.invoke();
                break;
            default:
                this.target.invoke();
                break;
        }
    }
}
