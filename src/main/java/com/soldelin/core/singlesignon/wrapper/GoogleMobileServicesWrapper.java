/*
 * Each public method passes its arguments straight to one static Google Sign-In or Games call and
 * returns that call's result unchanged; the class keeps no fields. Because the class and its
 * methods are not final, a subclass can override any of these methods to return its own accounts,
 * clients or API object.
 */
package com.soldelin.core.singlesignon.wrapper;

import android.app.Activity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.PlayersClient;

/**
 * Google Play services' static entry points, as instance methods that the sign-in methods call.
 */
public class GoogleMobileServicesWrapper {
    /**
     * Returns whatever account the sign-in library has cached for this app. The library gives null
     * when nobody has signed in yet.
     */
    public GoogleSignInAccount getLastSignedInAccount(Activity activity) {
        return GoogleSignIn.getLastSignedInAccount(activity);
    }

    public GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return GoogleSignIn.getClient(activity, options);
    }

    public GoogleSignInApi getGoogleSignInApi() {
        return Auth.GoogleSignInApi;
    }

    /**
     * Both games clients are built for the account passed in, which is handed on without any
     * check.
     */
    public GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return Games.getGamesClient(activity, account);
    }

    public PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return Games.getPlayersClient(activity, account);
    }
}
