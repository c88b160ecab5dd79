/*
 * Maps a provider to a new sign-in object that gets the given callbacks, fragment and services
 * wrapper: Google gets account sign-in and GooglePlayGames gets Play Games sign-in.
 */
package com.soldelin.core.singlesignon.signin;

import android.app.Fragment;

import com.soldelin.core.singlesignon.IGameCallbacks;
import com.soldelin.core.singlesignon.vos.SingleSignOnProvider;
import com.soldelin.core.singlesignon.wrapper.GoogleMobileServicesWrapper;

public class BaseGoogleSignInFactory {
    /**
     * Returns null for a provider that has no sign-in method on Android.
     */
    public static ISignInMethod createSignInMethod(SingleSignOnProvider provider, Fragment fragment, IGameCallbacks gameCallbacks, GoogleMobileServicesWrapper gmsWrapper) {
        // A null provider throws NullPointerException here, as any switch on a null enum does.
        switch (provider) {
            case Google:
                return new GoogleAccountSignIn(gameCallbacks, fragment, gmsWrapper);
            case GooglePlayGames:
                return new PlayGamesSignIn(gameCallbacks, fragment, gmsWrapper);
            // Unreachable for the two current enum values; a newly added value lands here and
            // yields null.
            default:
                return null;
        }
    }
}
