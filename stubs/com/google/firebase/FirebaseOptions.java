/*
 * Stand-in for Firebase's FirebaseOptions: only the project id TaskRunner reads (none here).
 */
package com.google.firebase;

public final class FirebaseOptions {
    public String getProjectId() {
        return null;
    }
}
