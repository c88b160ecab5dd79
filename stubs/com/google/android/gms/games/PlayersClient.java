// Stand-in for Google Play Games' PlayersClient (the service is not rebuilt): the current player is
// the signed-in account's player.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        Task<Player> task = new Task<>();
        task.setResult(new Player(account));
        return task;
    }
}
