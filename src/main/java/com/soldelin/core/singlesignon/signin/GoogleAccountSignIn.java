/*
 * Signs the player in with a plain Google account, using request code 9025. It builds a client
 * with the default sign-in options, adding an ID token request when a web client id is given and
 * an email request when asked. Silent sign-in finishes through a task listener, and interactive
 * sign-in through onActivityResult, which parses the returned intent with the wrapper's sign-in
 * API. Either way a success stores the account before handleSignInSuccess reports it.
 */
package com.soldelin.core.singlesignon.signin;

import android.app.Fragment;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.soldelin.core.singlesignon.IGameCallbacks;
import com.soldelin.core.singlesignon.SingleSignOnUtils;
import com.soldelin.core.singlesignon.log.Logger;
import com.soldelin.core.singlesignon.vos.SingleSignOnProvider;
import com.soldelin.core.singlesignon.wrapper.GoogleMobileServicesWrapper;
import com.unity3d.player.UnityPlayer;

public class GoogleAccountSignIn extends BaseGoogleSignIn {

    private final static int RC_SIGN_IN_EMAIL = 9025;

    /**
     * The wrapper passed in replaces the base class default, so all client and API lookups go
     * through it.
     */
    public GoogleAccountSignIn(IGameCallbacks gameCallbacks, Fragment fragment, GoogleMobileServicesWrapper googleMobileServicesWrapper) {
        this._gameCallbacks = gameCallbacks;
        this._fragment = fragment;
        RC_SIGN_IN = RC_SIGN_IN_EMAIL;
        _provider = SingleSignOnProvider.Google;
        _googleMobileServicesWrapper = googleMobileServicesWrapper;
    }

    /**
     * Gives an empty string when there is no account yet or its id is null or empty.
     */
    @Override
    public String getPlayerId() {
        if (_googleSignInAccount == null || SingleSignOnUtils.isNullOrEmpty(_googleSignInAccount.getId())) {
            return "";
        }
        return _googleSignInAccount.getId();
    }

    @Override
    public String getPlayerDisplayName() {
        if (_googleSignInAccount == null || SingleSignOnUtils.isNullOrEmpty(_googleSignInAccount.getDisplayName())) {
            return "";
        }
        return _googleSignInAccount.getDisplayName();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.verbose("SSO_Native", String.format("OnActivityResult -> requestCode: %s, resultCode: %s", requestCode, resultCode));

        GoogleSignInResult result = _googleMobileServicesWrapper.getGoogleSignInApi().getSignInResultFromIntent(data);

        // A missing result and a failed one are treated alike. Both report a failure with the
        // activity's result code and a null sign-in result.
        if (result != null && result.isSuccess()) {
            _googleSignInAccount = result.getSignInAccount();
            handleSignInSuccess();
        } else {
            // This logs the status message when a result exists, and otherwise an empty string.
            Logger.verbose("SSO_Native", String.format("sign in failed with status message %s", result != null ? result.getStatus().getStatusMessage() : ""));
            handleSignInFail(resultCode, null);
        }
    }

    @Override
    void createSignInClient() {
        Logger.verbose("SSO_Native", "GoogleAccountSignIn::createSignInClient");

        GoogleSignInOptions.Builder googleSignInOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);

        // The ID token is requested only when a web client id was given, and it is issued for that
        // id.
        if (wasTokenRequested())
            googleSignInOptionsBuilder.requestIdToken(_webClientId);
        if (_requestEmail)
            googleSignInOptionsBuilder.requestEmail();

        GoogleSignInOptions gso = googleSignInOptionsBuilder.build();
        // The client is tied to the activity that is current at the time it is built.
        _googleSignInClient = _googleMobileServicesWrapper.getClient(UnityPlayer.currentActivity, gso);

        Logger.verbose("SSO_Native", "GoogleAccountSignIn::Done");
    }

    @Override
    void silentSignIn() {
        if (_googleSignInClient == null) {
            createSignInClient();
        }

        // Registering the listener with the activity means the outcome is delivered on the main
        // thread. A success stores the returned account. Any failure, such as no earlier grant, is
        // reported as a failed silent sign-in.
        _googleSignInClient.silentSignIn()
                .addOnCompleteListener(UnityPlayer.currentActivity, new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            Logger.verbose("SSO_Native", "GoogleAccountSignIn::silentSignIn::onComplete");
                            _googleSignInAccount = task.getResult();
                            handleSignInSuccess();
                        } else {
                            Logger.verbose("SSO_Native", "GoogleAccountSignIn::silentSignIn::onFailure");
                            handleSilentSignInFail();
                        }
                    }
                });
    }
}
