/*
 * Bridges the telephony USSD callbacks to a blocked thread. Success stores the reply text, failure
 * stores a message holding the error code, and either path counts the shared latch down once.
 */
package app.gateway;

import android.telephony.TelephonyManager;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;

/** Hands the USSD reply or failure text to the waiting thread through the holders and the latch. */
public final class UssdCallback extends TelephonyManager.UssdResponseCallback {

    public final Ref.ObjectRef result;

    public final CountDownLatch latch;

    public final Ref.ObjectRef failure;

    public UssdCallback(Ref.ObjectRef result, CountDownLatch latch, Ref.ObjectRef failure) {
        this.result = result;
        this.latch = latch;
        this.failure = failure;
    }

    @Override
    public void onReceiveUssdResponse(TelephonyManager tm, String request, CharSequence reply) {
        result.element = reply.toString();
        latch.countDown();
    }

    @Override
    public void onReceiveUssdResponseFailed(TelephonyManager tm, String request, int code) {
        // Example: code -1 is stored as "USSD failed (-1)"; the waiting thread reads it only when
        // no reply text was stored.
        failure.element = "USSD failed (" + code + ")";
        latch.countDown();
    }
}
