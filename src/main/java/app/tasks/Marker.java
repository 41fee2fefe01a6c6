/*
 * Annotation with no members; no retention is given, so CLASS is the default.
 */
package app.tasks;

public @interface Marker {
}
