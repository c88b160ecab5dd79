// Stand-in for Firebase Cloud Messaging's client (its server can't be had): issues this app install
// a registration token once and keeps it in the app's private preferences.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {
    private static final String PREFERENCES = "com.google.firebase.messaging";
    private static final String TOKEN = "token";
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** The install's token; fails when Firebase was not started for the app. */
    public Task<String> getToken() {
        Task<String> task = new Task<>();
        try {
            SharedPreferences preferences = FirebaseApp.getInstance().getApplicationContext()
                    .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String token = preferences.getString(TOKEN, null);
            if (token == null) {
                byte[] bytes = new byte[96];
                new SecureRandom().nextBytes(bytes);
                token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                preferences.edit().putString(TOKEN, token).apply();
            }
            task.setResult(token);
        } catch (IllegalStateException e) {
            task.setException(e);
        }
        return task;
    }
}
