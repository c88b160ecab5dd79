// Stand-in for Google Sign-In's account (the sign-in service is not rebuilt): a device account of
// type com.google, with a stable id derived from its name, the name as e-mail when e-mail was
// requested, and an unsigned id token for the web client when one was requested.
package com.google.android.gms.auth.api.signin;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public class GoogleSignInAccount {
    final String name;
    private final String id;
    private final String email;
    private final String idToken;

    GoogleSignInAccount(String name, GoogleSignInOptions options) {
        this.name = name;
        id = Long.toString(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() & Long.MAX_VALUE);
        email = options.email ? name : null;
        JsonObject claims = new JsonObject();
        claims.addProperty("aud", options.serverClientId);
        claims.addProperty("sub", id);
        if (email != null) {
            claims.addProperty("email", email);
        }
        idToken = options.serverClientId == null ? null : Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return name.contains("@") ? name.substring(0, name.indexOf('@')) : name;
    }
}
