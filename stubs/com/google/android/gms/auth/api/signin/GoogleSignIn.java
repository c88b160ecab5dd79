// Stand-in for Google Sign-In (the sign-in service is not rebuilt). The device's Google accounts are
// Android's accounts of type com.google; the last signed-in account is remembered in the app's
// private preferences, so a new client finds it again.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class GoogleSignIn {
    static final String ACCOUNT_TYPE = "com.google";
    private static final String LAST_ACCOUNT = "account";

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String name = store(context).getString(LAST_ACCOUNT, null);
        return name == null ? null : new GoogleSignInAccount(name, GoogleSignInOptions.DEFAULT_SIGN_IN);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** Remembers the account name as the last signed-in account, or forgets it when null. */
    static void remember(Context context, String name) {
        store(context).edit().putString(LAST_ACCOUNT, name).apply();
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("google_sign_in_stand_in", Context.MODE_PRIVATE);
    }
}
