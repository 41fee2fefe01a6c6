/*
 * Stand-in for Firebase's FirebaseMessaging. a() is the push-token call TaskRunner 4 makes: the
 * token is made once on this phone (from a random UUID) and kept in the SharedPreferences file
 * "com.google.firebase.messaging", reached through UtilsKt.context. While that context is null the
 * token is kept in memory only.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.UtilsKt;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized String a() {
        Context context = UtilsKt.context;
        if (context == null) {
            if (token == null) {
                token = UUID.randomUUID().toString();
            }
            return token;
        }
        SharedPreferences prefs = UtilsKt.getMessagingPreferences(context);
        String saved = prefs.getString("token", null);
        if (saved == null) {
            saved = token != null ? token : UUID.randomUUID().toString();
            prefs.edit().putString("token", saved).apply();
        }
        token = saved;
        return saved;
    }
}
