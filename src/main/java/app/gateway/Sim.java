/*
 * Immutable value for one SIM: tray slot, subscription id, carrier name and phone number. It also
 * builds a display label, reduces the carrier name to a fixed short key, and gives value equality
 * over all four fields.
 */
package app.gateway;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/** A SIM in the phone: slot, subscription id, carrier and number. */
public final class Sim {

    public final int slot;

    public final int subId;

    public final String carrier;

    public final String number;

    public Sim(int slot, int subId, String carrier, String number) {
        this.slot = slot;
        this.subId = subId;
        this.carrier = carrier;
        this.number = number;
    }

    /**
     * Builds "SIM 2 · unknown network" when carrier and number are blank; a non-blank number is
     * appended after another " · " separator.
     */
    public String label() {
        String network = StringsKt.isBlank(carrier) ? "unknown network" : carrier;
        String num = StringsKt.isBlank(number) ? "" : " · " + number;
        return "SIM " + slot + " · " + network + num;
    }

    /**
     * Lowercases with Locale.ROOT so matching ignores the device locale, then tests substrings in
     * order, and the first hit wins: "MTN Nigeria" gives "mtn", "Globacom" gives "glo". No match
     * gives an empty string.
     */
    public String normalizedCarrier() {
        String c = carrier.toLowerCase(Locale.ROOT);
        if (StringsKt.contains(c, "mtn", false)) {
            return "mtn";
        } else if (StringsKt.contains(c, "airtel", false)) {
            return "airtel";
        } else if (StringsKt.contains(c, "glo", false)) {
            return "glo";
        } else if (StringsKt.contains(c, "9mobile", false) || StringsKt.contains(c, "etisalat", false) || StringsKt.contains(c, "t2", false)) {
            return "9mobile";
        } else {
            return "";
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Sim)) {
            return false;
        }
        Sim other = (Sim) o;
        if (slot != other.slot) {
            return false;
        }
        if (subId != other.subId) {
            return false;
        }
        if (!Intrinsics.areEqual(carrier, other.carrier)) {
            return false;
        }
        return Intrinsics.areEqual(number, other.number);
    }

    @Override
    public int hashCode() {
        // Folds slot, subId, carrier and number in the order equals compares them, multiplying by
        // 31 between steps.
        int result = Integer.hashCode(slot) * 31;
        result = (Integer.hashCode(subId) + result) * 31;
        result = (carrier.hashCode() + result) * 31;
        return number.hashCode() + result;
    }

    @Override
    public String toString() {
        return "Sim(slot=" + slot + ", subId=" + subId + ", carrier=" + carrier + ", number=" + number + ")";
    }
}
