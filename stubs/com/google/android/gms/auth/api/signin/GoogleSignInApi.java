// Stand-in for Google Sign-In's GoogleSignInApi (the sign-in service is not rebuilt): reads the
// picker's answer, which names the chosen account, for the client whose sign-in intent was started.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) {
            return new GoogleSignInResult(null, new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "No account was chosen"));
        }
        return GoogleSignInClient.started.signIn(name);
    }
}
