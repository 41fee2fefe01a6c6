/*
 * Immutable triple of line, SIM slot and subscription id, compared and hashed on all three fields.
 */
package app.gateway;

/** A phone line with its slot and subscription id. */
public final class LineNumber {

    public final int line;

    public final int slot;

    public final int subId;

    public LineNumber(int line, int slot, int subId) {
        this.line = line;
        this.slot = slot;
        this.subId = subId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LineNumber)) {
            return false;
        }
        LineNumber other = (LineNumber) o;
        if (line != other.line) {
            return false;
        }
        if (slot != other.slot) {
            return false;
        }
        return subId == other.subId;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(line) * 31;
        result = (Integer.hashCode(slot) + result) * 31;
        return Integer.hashCode(subId) + result;
    }

    @Override
    public String toString() {
        // The printed label is "Number", not the class name, so searches in logs must use that
        // prefix.
        return "Number(line=" + line + ", slot=" + slot + ", subId=" + subId + ")";
    }
}
