/*
 * Stand-in for Firebase's FirebaseApp (Google's Maven is not reachable here). No app is ever
 * initialized in this build, so getInstance always throws, as TaskRunner expects.
 */
package com.google.firebase;

public final class FirebaseApp {
    private final FirebaseOptions options = new FirebaseOptions();

    public static FirebaseApp getInstance() {
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
