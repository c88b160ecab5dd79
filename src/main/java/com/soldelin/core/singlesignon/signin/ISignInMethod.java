/*
 * Declares one provider's sign-in: signIn and signOut change its state, the getters read player
 * data, and onActivityResult receives activity results alongside the request code from
 * getRcSignIn.
 */
package com.soldelin.core.singlesignon.signin;

import android.content.Intent;

import com.soldelin.core.singlesignon.vos.SingleSignOnProvider;

/**
 * One provider's sign-in, held by SingleSignOnService.
 */
public interface ISignInMethod {
    SingleSignOnProvider getProvider();

    int getRcSignIn();

    void signIn(boolean isActiveSignIn, boolean requestEmail, String webClientId);

    void signOut();

    boolean isAuthenticated();

    String getVerificationSignature();

    String getPlayerId();

    String getPlayerDisplayName();

    String getPlayerEmail();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
