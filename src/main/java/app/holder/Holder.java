/*
 * Marks a shared holder object such as SharedHolder.
 */
package app.holder;

public interface Holder {
}
