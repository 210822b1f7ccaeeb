/*
 * Stand-in for the Firebase instance-id service (com.google.firebase.iid), which is not served
 * here. A plain stand-in with only the members the app calls: the token is a random id made once
 * per app install and kept in SharedPreferences. No network is used, and no push ever reaches it.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import de.brabevia.android.BrabeviaApplication;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS_NAME = "com.google.firebase.iid.stand_in";
    private static final String PREF_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * The token of this install, made on the first call. Like the real service, it returns null
     * while no token can be had: here, before the application has set its context.
     */
    public synchronized String getToken() {
        Context context = BrabeviaApplication.getContext();
        if (context == null) {
            return null;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(PREF_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_TOKEN, token).commit();
        }
        return token;
    }
}
