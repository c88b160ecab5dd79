// Stand-in for Google Sign-In's client (the sign-in service is not rebuilt). The sign-in intent is
// Android's account picker for the device's Google accounts; its answer comes back as the activity
// result. Silent sign-in succeeds only for the last signed-in account; sign-out forgets it.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    /** The client whose sign-in intent was started last; the picker's answer is read for it. */
    static GoogleSignInClient started;
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        started = this;
        return AccountManager.newChooseAccountIntent(null, null, new String[]{GoogleSignIn.ACCOUNT_TYPE}, null, null, null, null);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        Task<GoogleSignInAccount> task = new Task<>();
        GoogleSignInAccount last = GoogleSignIn.getLastSignedInAccount(activity);
        GoogleSignInResult result = last == null ? null : signIn(last.name);
        if (result != null && result.isSuccess()) {
            task.setResult(result.getSignInAccount());
        } else {
            task.setException(new Exception("Sign-in required"));
        }
        return task;
    }

    public Task<Void> signOut() {
        GoogleSignIn.remember(activity, null);
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }

    public Task<Void> revokeAccess() {
        return signOut();
    }

    /** Signs in with the device's Google account of that name, with this client's options. */
    GoogleSignInResult signIn(String name) {
        for (Account account : AccountManager.get(activity).getAccountsByType(GoogleSignIn.ACCOUNT_TYPE)) {
            if (account.name.equals(name)) {
                GoogleSignIn.remember(activity, name);
                return new GoogleSignInResult(new GoogleSignInAccount(name, options), new Status(CommonStatusCodes.SUCCESS, null));
            }
        }
        return new GoogleSignInResult(null, new Status(GoogleSignInStatusCodes.SIGN_IN_FAILED, "No Google account " + name + " on the device"));
    }
}
