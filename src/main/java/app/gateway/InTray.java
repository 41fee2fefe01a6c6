/*
 * Immutable pair of SIM slot and subscription id, with value equality and a hash over both fields.
 */
package app.gateway;

/** A SIM slot and its subscription id. */
public final class InTray {

    public final int slot;

    public final int subId;

    public InTray(int slot, int subId) {
        this.slot = slot;
        this.subId = subId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InTray)) {
            return false;
        }
        InTray other = (InTray) o;
        if (slot != other.slot) {
            return false;
        }
        return subId == other.subId;
    }

    @Override
    public int hashCode() {
        // Slot times 31 plus subId: slot 1 and subId 5 give 31 + 5 = 36, from the same two fields
        // equals compares.
        int result = Integer.hashCode(slot) * 31;
        return Integer.hashCode(subId) + result;
    }

    @Override
    public String toString() {
        return "InTray(slot=" + slot + ", subId=" + subId + ")";
    }
}
