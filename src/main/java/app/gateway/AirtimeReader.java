/*
 * Runs a blocking airtime check for the gateway service. It first returns early if a call is
 * active, no code is given or the phone permission is missing. It then picks the TelephonyManager
 * for the requested slot, sends the first USSD code, waits on a latch that UssdCallback releases,
 * and hands the reply text to a numeric parser. Each early exit logs a reason and returns null.
 * The static holders keep regular-expression text for recognising amounts in replies.
 */
package app.gateway;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.synono.simgateway.GatewayService;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.tasks.Logger;
import app.util.UtilsKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/** Reads the airtime balance by sending a USSD code on a chosen SIM. */
public final class AirtimeReader {

    /**
     * Captures the number that follows "total airtime" within 24 non-digit characters, allowing
     * commas and decimals, e.g. "Total Airtime: N1,250.50" captures 1,250.50.
     */
    public static final Regex totalAirtimePattern =
            new Regex("(?i)total\\s+airtime[^0-9]{0,24}([0-9][0-9,]*(?:\\.[0-9]+)?)");

    public static final Regex balancePattern = new Regex(
            "(?i)(?:bal(?:ance)?|airtime|main|credit)[^0-9]{0,24}([0-9][0-9,]*(?:\\.[0-9]+)?)");

    /**
     * Matches amounts after N, ₦ or NGN with at most one space between, e.g. "NGN 300" captures
     * 300.
     */
    public static final Regex nairaPattern =
            new Regex("(?:\\bN|₦|\\bNGN)\\s?([0-9][0-9,]*(?:\\.[0-9]+)?)");

    public static final Regex airtimeHintPattern =
            new Regex("(?i)bal|airtime|main|credit|account|available|you have");

    /**
     * Matches words such as data, bonus, loan and debt, and unit names such as mb or gb.
     */
    public static final Regex dataHintPattern =
            new Regex("(?i)data|bonus|bundle|sms|expir|loan|borrow|owe|debt|compensation|rate|\\bmb\\b|\\bgb\\b|min");

    /**
     * Anchored at the start, so it only matches text that begins with a unit such as mb, gb or min
     * after optional spaces.
     */
    public static final Regex unitPrefixPattern =
            new Regex("(?i)^\\s*(?:mb|gb|kb|min|day|sec)");

    /**
     * (?s) lets the match span lines: it finds a "1." or "1)" item followed later by a "2." or
     * "2)" item, as in a numbered menu reply.
     */
    public static final Regex numberedListPattern =
            new Regex("(?s)\\b1\\s*[.)]\\s*\\S.*\\b2\\s*[.)]\\s*\\S");
    public final GatewayService service;

    public AirtimeReader(GatewayService service) {
        this.service = service;
    }

    /**
     * Sends the first code on that SIM and returns the parsed balance, or null. Blocks the calling
     * thread for up to 25s (latch.await) while the reply arrives on the main looper: never call it
     * from the main thread.
     */
    public Double requestAirtime(int simSlot, List codes, Logger log) {
        try {
            Context context = service;
            // Any call state other than idle, ringing included, skips the query.
            if (context.getSystemService(TelephonyManager.class).getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                // Never query over a live call.
                log.info("Skipped: the phone is on a call");
                return null;
            }
            // Only the first code is tried; an empty list returns null without logging.
            String code = (String) CollectionsKt.firstOrNull(codes);
            if (code == null) {
                return null;
            }
            if (context.checkSelfPermission(Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                log.info("Allow the phone permission to read airtime");
                return null;
            }
            TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
            // simSlot is 1-based here: 2 selects the subscription whose slot index is 1. A value
            // of 0 or below, or no matching active SIM, keeps the default TelephonyManager.
            if (simSlot > 0) {
                try {
                    SubscriptionManager subscriptions = context.getSystemService(SubscriptionManager.class);
                    android.telephony.SubscriptionInfo info = null;
                    // A null list is treated as empty, which leaves the default manager in place.
                    Iterable active = subscriptions.getActiveSubscriptionInfoList();
                    if (active == null) {
                        active = java.util.Collections.emptyList();
                    }
                    for (Object o : active) {
                        if (((android.telephony.SubscriptionInfo) o).getSimSlotIndex() == simSlot - 1) {
                            info = (android.telephony.SubscriptionInfo) o;
                            break;
                        }
                    }
                    if (info != null) {
                        telephony = telephony.createForSubscriptionId(info.getSubscriptionId());
                    }
                } catch (SecurityException denied) {
                    log.info("Allow the phone permission to read airtime");
                    return null;
                }
            }
            // A count of one, so whichever callback arrives first releases the wait.
            CountDownLatch latch = new CountDownLatch(1);
            Ref.ObjectRef result = new Ref.ObjectRef();
            Ref.ObjectRef failure = new Ref.ObjectRef();
            try {
                telephony.sendUssdRequest(code, new UssdCallback(result, latch, failure),
                        new Handler(Looper.getMainLooper()));
            } catch (Exception ex) {
                // Any exception from sendUssdRequest is logged by its message, or by a fixed text
                // when it has none, and returns null.
                String message = ex.getMessage();
                log.info(message == null ? "USSD not available" : message);
                return null;
            }
            // await returns false after 25 seconds without a callback; a reply that arrives later
            // is stored but ignored.
            if (!latch.await(25L, TimeUnit.SECONDS)) {
                log.info("No reply from the network");
                return null;
            }
            // result is checked first because a success callback leaves failure empty, and a
            // failure callback leaves result empty.
            String reply = (String) result.element;
            if (reply == null) {
                String why = (String) failure.element;
                log.info(why == null ? "No reply" : why);
                return null;
            }
            // Logs at most 160 characters with newlines flattened to spaces, then returns
            // parseDoubleFromText's result for the full, unflattened reply.
            log.info(StringsKt.take(reply.replace("\n", " "), 160));
            return UtilsKt.parseDoubleFromText(reply);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Same erased-cast rethrow as in GatewayApi, so an InterruptedException from await escapes
        // undeclared.
        throw (T) thrown;
    }
}
