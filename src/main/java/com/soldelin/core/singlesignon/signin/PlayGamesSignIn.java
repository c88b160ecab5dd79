/*
 * Signs the player into Google Play Games and fetches their player profile. Sign-in runs either
 * silently through the sign-in client or actively through the base class, and the active result
 * comes back in onActivityResult. Either success path stores the account in _googleSignInAccount
 * and then asks the PlayersClient for the current player. handleSignInSuccess fires only after
 * _player is set, and it attaches a popup view before the base class finishes. An active result is
 * discarded and sign-in restarted when the Play Games app appeared while that sign-in was running.
 */
package com.soldelin.core.singlesignon.signin;

import android.app.Fragment;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.soldelin.core.singlesignon.IGameCallbacks;
import com.soldelin.core.singlesignon.SingleSignOnUtils;
import com.soldelin.core.singlesignon.log.Logger;
import com.soldelin.core.singlesignon.vos.SingleSignOnProvider;
import com.soldelin.core.singlesignon.wrapper.GoogleMobileServicesWrapper;
import com.unity3d.player.UnityPlayer;

public class PlayGamesSignIn extends BaseGoogleSignIn {
    private static final int RC_SIGN_IN_GAMES = 9001;
    /**
     * Null until getCurrentPlayer completes successfully; the getters read it.
     */
    Player _player;
    /**
     * Snapshot taken in activeSignIn so onActivityResult can detect whether Play Games was
     * installed while sign-in was in progress.
     */
    private boolean _playGamesInstalledBeforeAuthenticate;
    PlayersClient _playersClient;

    public PlayGamesSignIn(IGameCallbacks gameCallbacks, Fragment fragment, GoogleMobileServicesWrapper googleMobileServicesWrapper) {
        _gameCallbacks = gameCallbacks;
        _fragment = fragment;
        // Request code the base class uses for the active sign-in intent, so its result can be
        // routed back here.
        RC_SIGN_IN = RC_SIGN_IN_GAMES;
        _provider = SingleSignOnProvider.GooglePlayGames;
        _googleMobileServicesWrapper = googleMobileServicesWrapper;
    }

    @Override
    public String getPlayerId() {
        // Returns an empty string, not null, until a player has been fetched and has a non-empty
        // id.
        if (_player != null && !SingleSignOnUtils.isNullOrEmpty(_player.getPlayerId()))
            return _player.getPlayerId();
        return "";
    }

    @Override
    public String getPlayerDisplayName() {
        if (_player != null && !SingleSignOnUtils.isNullOrEmpty(_player.getDisplayName()))
            return _player.getDisplayName();
        return "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.verbose("SSO_Native", "wasPlayGamesInstalledOnBackground:" + wasPlayGamesInstalledOnBackground());
        // Example: Play Games absent at start (snapshot false), installed before the result
        // arrives, so this returns true. activeSignIn then retakes the snapshot as true, so the
        // next result is processed normally.
        if (wasPlayGamesInstalledOnBackground()) {
            activeSignIn();
            return;
        }

        GoogleSignInResult result = _googleMobileServicesWrapper.getGoogleSignInApi().getSignInResultFromIntent(data);

        if (result != null && result.isSuccess()) {
            // The signed in account is stored in the result.
            _googleSignInAccount = result.getSignInAccount();
            getGooglePlayPlayer();
        } else {
            // result may be null, in which case the logged message is empty.
            Logger.verbose("SSO_Native", String.format("sign in failed with status message %s", result != null ? result.getStatus().getStatusMessage() : ""));
            // Passes the activity result code through, with no extra failure data.
            handleSignInFail(resultCode, null);
        }
    }

    @Override
    void silentSignIn() {
        // The client is created lazily and reused on later calls.
        if (_googleSignInClient == null)
            createSignInClient();

        // The listener is bound to the current Unity activity, so Play Services ties its delivery
        // to that activity's lifecycle.
        _googleSignInClient.silentSignIn().addOnCompleteListener(UnityPlayer.currentActivity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    Logger.verbose("SSO_Native", "GoogleAccountSignIn::silentSignIn::onComplete");
                    // The signed in account is stored in the task's result.
                    _googleSignInAccount = task.getResult();
                    getGooglePlayPlayer();
                } else {
                    Logger.verbose("SSO_Native", "GoogleAccountSignIn::silentSignIn::onFailure");
                    handleSilentSignInFail();
                }
            }
        });
    }

    @Override
    void activeSignIn() {
        // Must run before super.activeSignIn starts the flow, so that
        // wasPlayGamesInstalledOnBackground compares against the state at launch.
        _playGamesInstalledBeforeAuthenticate = isPlayGamesInstalled();
        super.activeSignIn();
    }

    @Override
    void createSignInClient() {
        Logger.verbose("SSO_Native", "PlayGamesSignIn::createSignInClient");
        // Starts from the games sign-in defaults. An ID token for _webClientId is added only when
        // one was requested, and email only when _requestEmail is set.
        GoogleSignInOptions.Builder signInOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        if (wasTokenRequested()) {
            signInOptionsBuilder.requestIdToken(_webClientId);
        }
        if (_requestEmail)
            signInOptionsBuilder.requestEmail();
        GoogleSignInOptions signInOptions = signInOptionsBuilder.build();
        _googleSignInClient = _googleMobileServicesWrapper.getClient(UnityPlayer.currentActivity, signInOptions);
        Logger.verbose("SSO_Native", "PlayGamesSignIn::createSignInClient::Done");
    }

    boolean isPlayGamesInstalled() {
        boolean installed = false;
        try {
            // Play Games counts as installed when a launch intent exists for its package; any
            // exception is treated as not installed.
            installed = UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage("com.google.android.play.games") != null;
        } catch (Exception e) {
        }
        return installed;
    }

    boolean wasPlayGamesInstalledOnBackground() {
        return isPlayGamesInstalled() && !_playGamesInstalledBeforeAuthenticate;
    }

    @Override
    void handleSignInSuccess() {
        if (_googleSignInAccount != null) {
            // Skipped when there is no account, but the base success handling still runs.
            GamesClient gamesClient = _googleMobileServicesWrapper.getGamesClient(UnityPlayer.currentActivity, _googleSignInAccount);

            // set the view for received popups from the api
            gamesClient.setViewForPopups(UnityPlayer.currentActivity.findViewById(android.R.id.content));
        }

        super.handleSignInSuccess();
    }

    private void getGooglePlayPlayer() {
        // Needs _googleSignInAccount already set; both callers assign it just before calling.
        _playersClient = _googleMobileServicesWrapper.getPlayersClient(UnityPlayer.currentActivity, _googleSignInAccount);

        _playersClient.getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(Task<Player> task) {
                if (task.isSuccessful()) {
                    _player = task.getResult();
                    handleSignInSuccess();
                } else {
                    // Failures to load the player are reported with result code 1.
                    handleSignInFail(1, null);
                }
            }
        });
    }
}
