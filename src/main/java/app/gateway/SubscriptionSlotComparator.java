/*
 * Orders SubscriptionInfo objects by ascending SIM slot index; any other argument type fails the
 * cast.
 */
package app.gateway;

import java.util.Comparator;

/** SIMs in tray order. */
public final class SubscriptionSlotComparator implements Comparator {

    @Override
    public int compare(Object a, Object b) {
        Integer s1 = ((android.telephony.SubscriptionInfo) a).getSimSlotIndex();
        Integer s2 = ((android.telephony.SubscriptionInfo) b).getSimSlotIndex();
        return s1 == s2 ? 0 : s1.compareTo(s2);
    }
}
