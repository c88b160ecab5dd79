package com.soldelin.core.singlesignon.unity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.soldelin.core.singlesignon.vos.SingleSignOnError;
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
        shadowOf(AccountManager.get(activity)).addAccount(new Account("ann@example.com", "com.google"));
        System.setOut(new PrintStream(out, true));
        sso = newBridge();
    }

    @After
    public void restoreOut() {
        System.setOut(stdout);
    }

    private SingleSignOnUnityToNative newBridge() {
        SingleSignOnUnityToNative._singleton = null;
        SingleSignOnUnityToNative bridge = SingleSignOnUnityToNative.sharedInstance();
        bridge.setListener("SsoListener");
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
        messages();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        Intent answer = account == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account);
        shadowOf(activity).receiveResult(asked.intent, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        return messages();
    }

    private void signInWithGoogle() {
        sso.authenticate(0, true, true, "web-client-1");
        pick(9025, "ann@example.com");
    }

    @Test
    public void activeSignInWithTheChosenGoogleAccount() {
        assertTrue(sso.isProviderAvailable(0));
        sso.authenticate(0, true, true, "web-client-1");
        assertEquals("UnitySendMessage SsoListener.SSO_Unity_AuthenticationSuccess 0\n"
                + "UnitySendMessage SsoListener.SSO_Unity_SignatureSuccess 0\n", pick(9025, "ann@example.com"));
        assertEquals("ann@example.com", sso.getPlayerEmail(0));
        assertFalse(sso.getVerificationSignature(0).isEmpty());
        assertFalse(sso.getPlayerId(0).isEmpty());
        assertTrue(sso.isAuthenticated(0));
    }

    @Test
    public void silentSignInSucceedsOnlyAfterASignIn() {
        sso.authenticate(0, false, true, "web-client-1");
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
        sso.authenticate(0, false, true, "web-client-1");
        assertTrue(messages().contains("\"ErrorCode\":15"));
    }

    @Test
    public void playGamesSignInFetchesThePlayer() {
        sso.authenticate(1, true, false, "");
        assertEquals("UnitySendMessage SsoListener.SSO_Unity_AuthenticationSuccess 1\n", pick(9001, "ann@example.com"));
        assertTrue(sso.getPlayerId(1).startsWith("g"));
        assertEquals("ann", sso.getPlayerDisplayName(1));
        assertTrue(sso.isAuthenticated(1));
        assertFalse(sso.isAuthenticated(0));
    }

    @Test
    public void switchingProviderIsRefusedWhileSignedIn() {
        signInWithGoogle();
        sso.authenticate(1, true, true, "web-client-1");
        assertTrue(messages().contains("{\"Error\":{\"ErrorCode\":16,\"NativeErrorCode\":-1,"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(sso.isAuthenticated(0));
    }

    @Test
    public void emailAndTokenOnlyWhenRequested() {
        signInWithGoogle();
        sso.authenticate(0, false, false, "");
        assertEquals("UnitySendMessage SsoListener.SSO_Unity_AuthenticationSuccess 0\n", messages());
        assertEquals("", sso.getPlayerEmail(0));
        assertEquals("", sso.getVerificationSignature(0));
    }

    @Test
    public void errorCodesForResultsAndStatuses() {
        sso.authenticate(0, true, true, "web-client-1");
        assertTrue(pick(9025, null).contains("{\"Error\":{\"ErrorCode\":2,\"NativeErrorCode\":0,"));
        sso.authenticate(0, true, true, "web-client-1");
        assertTrue(pick(9025, "bob@example.com").contains("{\"Error\":{\"ErrorCode\":1,\"NativeErrorCode\":-1,"));

        int[][] statuses = {{GoogleSignInStatusCodes.SIGN_IN_CANCELLED, 2}, {CommonStatusCodes.SIGN_IN_REQUIRED, 9},
                {GoogleSignInStatusCodes.SIGN_IN_FAILED, 4}, {CommonStatusCodes.TIMEOUT, 3}, {12502, 1}};
        for (int[] status : statuses) {
            SingleSignOnError error = SingleSignOnError.CreateErrorForActivityResult(Activity.RESULT_OK, new GoogleSignInResult(null, new Status(status[0], "m")));
            assertEquals(status[1], error.ErrorCode);
            assertEquals(status[0], error.NativeErrorCode);
        }
        int[][] results = {{GamesActivityResultCodes.RESULT_APP_MISCONFIGURED, 5}, {GamesActivityResultCodes.RESULT_SIGN_IN_FAILED, 4},
                {GamesActivityResultCodes.RESULT_NETWORK_FAILURE, 3}};
        for (int[] result : results) {
            assertEquals(result[1], SingleSignOnError.CreateErrorForActivityResult(result[0], null).ErrorCode);
        }
    }
}
