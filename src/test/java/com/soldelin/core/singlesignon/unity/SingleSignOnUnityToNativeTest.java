/*
 * Tests the sign-in flows of SingleSignOnUnityToNative: provider 0 is checked against Google
 * Sign-In and provider 1 against Play Games, on a Robolectric activity holding one Google account.
 * Each test gets a fresh singleton with its listener set. Standard output is captured so
 * messages() can return the Unity messages printed since its last call. pick() acts as the account
 * chooser: it takes the activity the bridge started for a result, checks its request code and
 * answers with an account name or a cancel.
 */
package com.soldelin.core.singlesignon.unity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SingleSignOnUnityToNativeTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private Activity activity;
    private SingleSignOnUnityToNative sso;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Only the account name registered here can be picked successfully; the other name in the
        // last test is not registered.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("ann@example.com", "com.google"));
        System.setOut(new PrintStream(out, true));
        sso = newBridge();
    }

    @After
    public void restoreOut() {
        System.setOut(stdout);
    }

    private SingleSignOnUnityToNative newBridge() {
        // Clearing the static singleton makes sharedInstance build a new bridge, which lets a test
        // check what a fresh bridge still finds.
        SingleSignOnUnityToNative._singleton = null;
        SingleSignOnUnityToNative bridge = SingleSignOnUnityToNative.sharedInstance();
        bridge.setListener("SsoListener");
        // Drains what setup printed so each test starts from an empty buffer.
        messages();
        return bridge;
    }

    /** Runs the main looper, then returns the messages sent to Unity since the last call. */
    private String messages() {
        shadowOf(Looper.getMainLooper()).idle();
        String sent = out.toString();
        out.reset();
        return sent;
    }

    /** The host's part: the user answers the account picker started for requestCode, or cancels it. */
    private String pick(int requestCode, String account) {
        // Drains earlier messages first, so the return value holds only what the answer caused.
        messages();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        // A null account is sent back as a cancelled result with no data.
        Intent answer = account == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account);
        shadowOf(activity).receiveResult(asked.intent, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        return messages();
    }

    /** The signed-in account as Google Sign-In gives it to a client asking for web-client-1's token. */
    private GoogleSignInAccount account() {
        // Built with the same web client id that the tests pass to authenticate, so its id token
        // and id can be compared with what the bridge reports.
        return GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("web-client-1").requestEmail().build()).silentSignIn().getResult();
    }

    private void signInWithGoogle() {
        sso.authenticate(0, true, true, "web-client-1");
        pick(9025, "ann@example.com");
    }

    @Test
    public void activeSignInWithTheChosenGoogleAccount() {
        assertTrue(sso.isProviderAvailable(0));
        sso.authenticate(0, true, true, "web-client-1");
        // An active sign-in that asks for email and token reports authentication success and then
        // signature success for provider 0 once the chooser is answered.
        assertEquals("UnitySendMessage SsoListener.SSO_Unity_AuthenticationSuccess 0\n"
                + "UnitySendMessage SsoListener.SSO_Unity_SignatureSuccess 0\n", pick(9025, "ann@example.com"));
        assertEquals("ann@example.com", sso.getPlayerEmail(0));
        assertEquals(account().getIdToken(), sso.getVerificationSignature(0));
        assertEquals(account().getId(), sso.getPlayerId(0));
        assertTrue(sso.isAuthenticated(0));
    }

    @Test
    public void silentSignInSucceedsOnlyAfterASignIn() {
        sso.authenticate(0, false, true, "web-client-1");
        // Silent sign-in before any sign-in fails with error code 15. After an active sign-in,
        // even a new bridge signs in silently and returns the email.
        assertTrue(messages().contains("SSO_Unity_AuthenticationFailed {\"Error\":{\"ErrorCode\":15,\"NativeErrorCode\":-1,"));

        signInWithGoogle();
        sso = newBridge();
        sso.authenticate(0, false, true, "web-client-1");
        assertTrue(messages().contains("SSO_Unity_AuthenticationSuccess 0"));
        assertEquals("ann@example.com", sso.getPlayerEmail(0));
    }

    @Test
    public void signOutForgetsTheAccount() {
        signInWithGoogle();
        sso.signOut(0);
        assertEquals("UnitySendMessage SsoListener.SSO_Unity_SignedOut 0\n", messages());
        assertFalse(sso.isAuthenticated(0));
    }

    @Test
    public void playGamesSignInFetchesThePlayer() {
        sso.authenticate(1, true, false, "");
        assertEquals("UnitySendMessage SsoListener.SSO_Unity_AuthenticationSuccess 1\n", pick(9001, "ann@example.com"));
        assertEquals(Games.getPlayersClient(activity, account()).getCurrentPlayer().getResult().getPlayerId(), sso.getPlayerId(1));
        assertEquals("ann", sso.getPlayerDisplayName(1));
        assertTrue(sso.isAuthenticated(1));
        assertFalse(sso.isAuthenticated(0));
    }

    @Test
    public void switchingProviderIsRefusedWhileSignedIn() {
        signInWithGoogle();
        // While provider 0 is signed in, asking for provider 1 fails with error code 16, starts no
        // chooser and leaves provider 0 signed in.
        sso.authenticate(1, true, true, "web-client-1");
        assertTrue(messages().contains("{\"Error\":{\"ErrorCode\":16,\"NativeErrorCode\":-1,"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(sso.isAuthenticated(0));
    }

    @Test
    public void emailAndTokenOnlyWhenRequested() {
        signInWithGoogle();
        // Once signed in, a call asking for neither email nor token succeeds at once without a
        // chooser, and both come back as empty strings.
        sso.authenticate(0, false, false, "");
        assertEquals("UnitySendMessage SsoListener.SSO_Unity_AuthenticationSuccess 0\n", messages());
        assertEquals("", sso.getPlayerEmail(0));
        assertEquals("", sso.getVerificationSignature(0));
    }

    @Test
    public void aCancelledOrUnknownPickFails() {
        sso.authenticate(0, true, true, "web-client-1");
        // A cancel fails with code 2 and native code 0, and an account not on the device fails
        // with code 1.
        assertTrue(pick(9025, null).contains("{\"Error\":{\"ErrorCode\":2,\"NativeErrorCode\":0,"));
        sso.authenticate(0, true, true, "web-client-1");
        assertTrue(pick(9025, "bob@example.com").contains("{\"Error\":{\"ErrorCode\":1,\"NativeErrorCode\":-1,"));
    }
}
