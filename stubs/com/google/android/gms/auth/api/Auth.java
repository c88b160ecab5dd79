// Stand-in for Google Sign-In's Auth entry point (the sign-in service is not rebuilt): the API that
// reads the sign-in result from the picker's answer.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
