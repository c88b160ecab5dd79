/*
 * Holds the state and the flow shared by the Google sign-in variants. signIn stores the web client
 * id and the email flag, then starts either an interactive sign-in through the fragment or the
 * subclass's silent sign-in. Subclasses build the GoogleSignInClient and set the account once
 * sign-in succeeds. Outcomes go back to the game through IGameCallbacks, tagged with the provider.
 */
package com.soldelin.core.singlesignon.signin;

import android.app.Fragment;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.soldelin.core.singlesignon.IGameCallbacks;
import com.soldelin.core.singlesignon.SingleSignOnUtils;
import com.soldelin.core.singlesignon.log.Logger;
import com.soldelin.core.singlesignon.vos.SingleSignOnError;
import com.soldelin.core.singlesignon.vos.SingleSignOnProvider;
import com.soldelin.core.singlesignon.wrapper.GoogleMobileServicesWrapper;
import com.unity3d.player.UnityPlayer;

public abstract class BaseGoogleSignIn implements ISignInMethod {
    /**
     * The client is created lazily on the first sign-in, and then reused.
     */
    GoogleSignInClient _googleSignInClient;
    /**
     * The subclass sets this when sign-in succeeds. The ID token and email getters read it.
     */
    GoogleSignInAccount _googleSignInAccount;

    Fragment _fragment;
    IGameCallbacks _gameCallbacks;

    /**
     * The subclass constructor sets this request code. It is used both to start the sign-in
     * activity and, in SingleSignOnService, to match its result.
     */
    int RC_SIGN_IN;
    SingleSignOnProvider _provider;
    boolean _requestEmail;
    /**
     * A non-empty value means an ID token was requested; see wasTokenRequested.
     */
    String _webClientId;

    /**
     * This default wrapper is used unless a subclass constructor replaces it with an injected one.
     */
    GoogleMobileServicesWrapper _googleMobileServicesWrapper = new GoogleMobileServicesWrapper();

    /**
     * Gives an empty string, never null, when there is no account, when no token was requested, or
     * when the account has no token.
     */
    @Override
    public String getVerificationSignature() {
        String verificationSignature = null;
        if (_googleSignInAccount != null && wasTokenRequested()) {
            verificationSignature = _googleSignInAccount.getIdToken();
        }
        if (verificationSignature == null) {
            verificationSignature = "";
        }
        return verificationSignature;
    }

    /**
     * The email is only returned if it was requested in the last signIn call. Otherwise the result
     * is an empty string.
     */
    @Override
    public String getPlayerEmail() {
        String email = null;
        if (_googleSignInAccount != null && _requestEmail) {
            email = _googleSignInAccount.getEmail();
        }
        if (email == null) {
            email = "";
        }
        return email;
    }

    /**
     * This asks the wrapper for the last signed-in account on the current activity, rather than
     * checking _googleSignInAccount.
     */
    @Override
    public boolean isAuthenticated() {
        return _googleMobileServicesWrapper.getLastSignedInAccount(UnityPlayer.currentActivity) != null;
    }

    @Override
    public void signIn(boolean isActiveSignIn, boolean requestEmail, String webClientId) {
        Logger.verbose("SSO_Native", "BaseGoogleSignIn::signIn");

        // Both values are stored before branching because createSignInClient reads them. The
        // client is only built while it is null, so the options of the call that builds it stay in
        // use for as long as that client exists.
        _webClientId = webClientId;
        _requestEmail = requestEmail;

        if (isActiveSignIn)
            activeSignIn();
        else
            silentSignIn();
    }

    @Override
    public void signOut() // Signs out, then revokes access before notifying the game
    {
        Logger.verbose("SSO_Native", "BaseGoogleSignIn::signOut");
        // With no client, nothing was started through this object, so the game is told at once
        // that it is signed out.
        if (_googleSignInClient == null) {
            _gameCallbacks.onSignedOut(_provider);
            return;
        }


        _googleSignInClient.signOut()
                .addOnCompleteListener(UnityPlayer.currentActivity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Logger.verbose("SSO_Native", "BaseGoogleSignIn::signOut::SignOuted");

                        // Access is revoked only after the sign-out task completes, whatever its
                        // result. onSignedOut then fires when the revoke completes, without
                        // checking whether it succeeded.
                        _googleSignInClient.revokeAccess()
                                .addOnCompleteListener(UnityPlayer.currentActivity, new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        Logger.verbose("SSO_Native", "BaseGoogleSignIn::signOut::AccessRevoked");
                                        _gameCallbacks.onSignedOut(_provider);
                                    }
                                });


                    }
                });

    }

    @Override
    public SingleSignOnProvider getProvider() {
        return _provider;
    }

    @Override
    public int getRcSignIn() {
        return RC_SIGN_IN;
    }

    void activeSignIn() {
        Logger.verbose("SSO_Native", "BaseGoogleSignIn::activeSignIn");
        if (_googleSignInClient == null) {
            createSignInClient();
        }

        Intent signInIntent = _googleSignInClient.getSignInIntent();
        // The result comes back to the fragment's onActivityResult with this request code. The
        // fragment then passes it on to the subclass.
        _fragment.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    abstract void createSignInClient();

    abstract void silentSignIn();

    void handleSilentSignInFail() {
        Logger.verbose("SSO_Native", "BaseGoogleSignIn::handleSilentSignInFail");
        // The message tells the game to retry with the interactive (force) option, since a silent
        // attempt needs a prior grant.
        SingleSignOnError error = new SingleSignOnError(SingleSignOnError.SsoErrorSilentSignInNotPossible, -1, "Could not silently signIn, please call Authenticate with FORCE option");
        _gameCallbacks.onAuthenticationFailed(_provider, error);
    }

    void handleSignInFail(int resultCode, GoogleSignInResult signInResult) {
        Logger.verbose("SSO_Native", "BaseGoogleSignIn::handleSignInFail");

        // The error is built from the activity result code and the sign-in result, which a caller
        // may pass as null.
        SingleSignOnError error = SingleSignOnError.CreateErrorForActivityResult(resultCode, signInResult);

        _gameCallbacks.onAuthenticationFailed(_provider, error);
    }

    void handleSignInSuccess() {
        Logger.verbose("SSO_Native", "BaseGoogleSignIn::handleSignInSuccess");

        // Success is always reported first. The verification signature event follows only when an
        // ID token was requested.
        _gameCallbacks.onAuthenticationSuccess(_provider);
        if (wasTokenRequested()) {
            _gameCallbacks.onVerificationSignatureSuccess(_provider);
        }
    }

    boolean wasTokenRequested() {
        return !SingleSignOnUtils.isNullOrEmpty(_webClientId);
    }
}
