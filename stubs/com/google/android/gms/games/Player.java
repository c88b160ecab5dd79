// Stand-in for Google Play Games' Player (the service is not rebuilt): the player of a signed-in
// Google account, with an id and a display name taken from the account.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Player {
    private final String playerId;
    private final String displayName;

    Player(GoogleSignInAccount account) {
        playerId = "g" + account.getId();
        displayName = account.getDisplayName();
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
