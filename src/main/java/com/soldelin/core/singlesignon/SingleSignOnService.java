/*
 * Runs single sign-on as a retained, headless fragment that holds at most one sign-in method at a
 * time. init must come first: it stores the game callbacks and attaches the fragment, so activity
 * results from the sign-in screen come back here. authenticate builds a method for the requested
 * provider through BaseGoogleSignInFactory, reusing one that is already there, and then starts its
 * sign-in. Every player query returns an empty string or false unless the current method belongs
 * to the provider asked about.
 */
package com.soldelin.core.singlesignon;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.soldelin.core.singlesignon.signin.BaseGoogleSignInFactory;
import com.soldelin.core.singlesignon.signin.ISignInMethod;
import com.soldelin.core.singlesignon.vos.SingleSignOnError;
import com.soldelin.core.singlesignon.vos.SingleSignOnProvider;
import com.soldelin.core.singlesignon.wrapper.GoogleMobileServicesWrapper;
import com.unity3d.player.UnityPlayer;

public class SingleSignOnService extends Fragment implements ISingleSignOnService {
    private static final String FRAGMENT_TAG = "SOLDELIN_SSO_FRAGMENT";

    /**
     * This is the one active sign-in method. It stays null until a successful factory call, and it
     * goes back to null after signOut.
     */
    ISignInMethod _signInMethod;
    IGameCallbacks _gameCallbacks;

    /**
     * The stored callbacks are used on every failure path of signInWithMethod, so this must run
     * before authenticate.
     */
    @Override
    public void init(IGameCallbacks gameCallbacks) {
        _gameCallbacks = gameCallbacks;
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction()
                .add(this, FRAGMENT_TAG)
                .commit();
    }

    /**
     * This guard keeps a query for one provider from reading the data of another provider's
     * session.
     */
    private boolean isCurrentMethodValidForProvider(SingleSignOnProvider provider) {
        return _signInMethod != null && _signInMethod.getProvider() == provider;
    }

    @Override
    public String getVerificationSignature(SingleSignOnProvider provider) {
        if (!isCurrentMethodValidForProvider(provider))
            return "";

        return _signInMethod.getVerificationSignature();
    }

    @Override
    public String getPlayerId(SingleSignOnProvider provider) {
        if (!isCurrentMethodValidForProvider(provider))
            return "";

        return _signInMethod.getPlayerId();
    }

    @Override
    public String getPlayerDisplayName(SingleSignOnProvider provider) {
        if (!isCurrentMethodValidForProvider(provider))
            return "";

        return _signInMethod.getPlayerDisplayName();
    }

    @Override
    public String getPlayerEmail(SingleSignOnProvider provider) {
        if (!isCurrentMethodValidForProvider(provider))
            return "";

        return _signInMethod.getPlayerEmail();
    }

    @Override
    public boolean isAuthenticated(SingleSignOnProvider provider) {
        if (!isCurrentMethodValidForProvider(provider))
            return false;

        return _signInMethod.isAuthenticated();
    }

    /**
     * The answer is fixed and does not depend on sign-in state: Google and GooglePlayGames give
     * true, and any other provider gives false.
     */
    @Override
    public boolean isProviderAvailable(SingleSignOnProvider provider) {
        switch (provider) {
            case Google:
            case GooglePlayGames:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void signOut(SingleSignOnProvider provider) {
        if (!isCurrentMethodValidForProvider(provider))
            return;
        _signInMethod.signOut();
        // The method is cleared as soon as sign-out is started, without waiting for it to finish,
        // so the next authenticate builds a fresh one.
        _signInMethod = null;
    }

    @Override
    public void authenticate(SingleSignOnProvider provider, boolean isActiveSignIn, boolean requestEmail, String webClientId) {
        signInWithMethod(provider, isActiveSignIn, requestEmail, webClientId, new GoogleMobileServicesWrapper());
    }

    /**
     * This package-private overload lets a caller pass in its own GoogleMobileServicesWrapper
     * instead of a new one.
     */
    void authenticate(SingleSignOnProvider provider, boolean isActiveSignIn, boolean requestEmail, String webClientId, GoogleMobileServicesWrapper gmsWrapper) {
        signInWithMethod(provider, isActiveSignIn, requestEmail, webClientId, gmsWrapper);
    }

    void signInWithMethod(SingleSignOnProvider provider, boolean isActiveSignIn, boolean requestEmail, String webClientId, GoogleMobileServicesWrapper gmsWrapper) {

        // To switch provider while the old method is still signed in, the player must sign out
        // first. For example, a signed-in Google method plus a GooglePlayGames request fails with
        // SsoSignOutNeeded and keeps the Google method. If the old method is not signed in, it is
        // simply dropped.
        if (_signInMethod != null && _signInMethod.getProvider() != provider) {
            if (_signInMethod.isAuthenticated()) {
                SingleSignOnError error = new SingleSignOnError(SingleSignOnError.SsoSignOutNeeded, -1, "Trying to SignIn with Google Account without signing out the Play Services (or vice-versa)");
                _gameCallbacks.onAuthenticationFailed(provider, error);
                return;
            }

            _signInMethod = null;
        }

        if (_signInMethod == null) {
            _signInMethod = BaseGoogleSignInFactory.createSignInMethod(provider, this, _gameCallbacks, gmsWrapper);

            // The factory gives null for a provider it can't handle, which is reported as
            // SsoErrorAppMisconfigured. The null method then makes the check below skip signIn.
            if (_signInMethod == null) {
                SingleSignOnError error = new SingleSignOnError(SingleSignOnError.SsoErrorAppMisconfigured, -1, "Trying to SignIn with invalid provider. Or provider that is not available on Android: " + provider);
                _gameCallbacks.onAuthenticationFailed(provider, error);
            }
        }

        if (_signInMethod != null)
            _signInMethod.signIn(isActiveSignIn, requestEmail, webClientId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (_signInMethod == null)
            return;

        // Only results whose request code matches the active method's code are forwarded, so
        // results from other activities started by this fragment are ignored.
        if (_signInMethod.getRcSignIn() == requestCode)
            _signInMethod.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //keep the fragment and all its data across screen rotation
        setRetainInstance(true);
    }

}
