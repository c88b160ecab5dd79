// Stand-in for Firebase's FirebaseApp (its server can't be had): Firebase started for this app's
// process; the messaging stand-in keeps its state in the app's private storage.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** Starts Firebase for the app once; later calls give the same app. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext());
        }
        return instance;
    }

    /** The started app, or an IllegalStateException when Firebase was not started in this process. */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Firebase was not started in this process: call FirebaseApp.initializeApp first");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
