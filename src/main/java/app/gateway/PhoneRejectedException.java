/*
 * Checked exception that request raises when an authenticated call gets HTTP 401.
 */
package app.gateway;

/** Thrown from GatewayApi calls. */
public final class PhoneRejectedException extends Exception {

    public PhoneRejectedException(String reason) {
        super(reason);
    }
}
