/*
 * Drives LoginHub under Robolectric: each test opens the hub on a plain activity, takes the
 * container the hub adds last to the content view, and checks what reaches the CloseCallback. The
 * callback records each answer in the shared calls list as "onSuccess payload" or "onError
 * message", so the tests assert on that list and its order. Web-engine events such as load, SSL
 * and HTTP errors, URL overrides and back keys are fed straight into the WebViewClient or key
 * listener the hub installed. The main looper is idled after each step so that posted work has run
 * before anything is asserted.
 */
package soldelin.core.loginhub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginHubTest {
    private Activity activity;
    /**
     * Filled in call order; a test that opens several hubs reads the later answers by index, as
     * calls.get(1) for the second hub.
     */
    private final List<String> calls = new ArrayList<>();
    private final CloseCallback callback = new CloseCallback() {
        @Override
        public void onSuccess(String payload) {
            calls.add("onSuccess " + payload);
        }

        @Override
        public void onError(String message) {
            calls.add("onError " + message);
        }
    };

    @Before
    public void setUp() {
        // A fresh, fully started activity per test, so containers left by one test never sit in
        // another test's content view.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Opens the hub as the game does and returns the container shown over the activity. */
    private ViewGroup open(boolean closeOnBackgroundTap) {
        LoginHub hub = new LoginHub();
        hub.initialize(activity);
        // The fifth argument is expected back after "Basic " in the Authorization header the page
        // is loaded with, as the first test checks; the last argument decides whether a tap on the
        // backdrop may close the hub.
        hub.open(new WebViewRequest("https://backend.example", "https://login.example/hub", "hub-token",
                "de-DE", "dXNlcjpwYXNz", closeOnBackgroundTap), callback);
        shadowOf(activity.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The container is taken to be the last child of the content frame, so a later open in the
        // same test must call this again to get the new hub's container.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    private static WebView webView(ViewGroup container) {
        // Child 0 is the ProgressBar and child 1 the WebView, an order the first test asserts.
        return (WebView) container.getChildAt(1);
    }

    /** A request of the page as the web engine hands it to the client. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; false stands for a sub-resource such as an
        // image, which the tests show the hub treats differently from the page itself.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void opensThePageAndClosesWithItsPayload() {
        ViewGroup container = open(true);
        // ARGB 0x99000000 is black at alpha 0x99 (153 of 255), a dimmed backdrop behind the page.
        assertEquals(0x99000000, ((ColorDrawable) container.getBackground()).getColor());
        assertTrue(container.getChildAt(0) instanceof ProgressBar);
        ShadowWebView engine = shadowOf(webView(container));
        assertEquals("https://login.example/hub", engine.getLastLoadedUrl());
        assertEquals(Map.of("Authorization", "Basic dXNlcjpwYXNz"), engine.getLastAdditionalHttpHeaders());

        LoginHubClientBridge bridge = (LoginHubClientBridge) engine.getJavascriptInterface("LoginHubClientBridge");
        assertEquals("de-DE", bridge.getLocale());
        // Closing with a payload detaches the container and hands the payload to onSuccess
        // unchanged.
        bridge.close("{\"ok\":1}");
        shadowOf(activity.getMainLooper()).idle();
        assertNull(container.getParent());
        assertEquals(List.of("onSuccess {\"ok\":1}"), calls);
    }

    @Test
    public void backgroundTapClosesOnlyWhenAllowed() {
        ViewGroup container = open(false);
        // With background closing off, the tap changes nothing: the container stays attached and
        // no answer is recorded.
        container.performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(container.isAttachedToWindow());
        assertEquals(List.of(), calls);

        container = open(true);
        container.performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertNull(container.getParent());
        // With background closing on, a tap counts as success with the fixed payload {"action":
        // "close"}, not as an error.
        assertEquals(List.of("onSuccess {\"action\": \"close\"}"), calls);
    }

    @Test
    public void mainFrameAndSslErrorsReachTheGame() {
        ViewGroup container = open(true);
        WebView web = webView(container);
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // An error on a sub-resource is ignored: the hub stays open.
        client.onReceivedError(web, request("https://login.example/logo.png", false), error);
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(container.isAttachedToWindow());

        client.onReceivedError(web, request("https://login.example/hub", true), error);
        shadowOf(activity.getMainLooper()).idle();
        assertNull(container.getParent());
        // The message joins the description, the error code (ERROR_HOST_LOOKUP is -2) and the
        // failing page's URL.
        assertEquals(List.of("onError WebView error: net::ERR_NAME_NOT_RESOLVED (code: -2) at URL: https://login.example/hub"), calls);

        // A second hub is opened, so its SSL answer is the second entry of calls.
        web = webView(open(true));
        List<String> handled = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { handled.add("proceed"); }
        };
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler,
                new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, "https://cdn.login.example/app.js"));
        shadowOf(activity.getMainLooper()).idle();
        // The handler records only proceed, so the empty list shows that the hub did not let the
        // load go on after the certificate error.
        assertEquals(List.of(), handled);
        // SSL_EXPIRED shows up as "SSL certificate has expired", and the URL is the failing
        // resource's, not the hub page's.
        assertEquals("onError SSL error: SSL certificate has expired at URL: https://cdn.login.example/app.js", calls.get(1));
    }

    /** A press of the back key, handed to the view's key listener as the web engine does (Robolectric's engine drops keys). */
    private static void back(WebView web) {
        // Reads the listener set through setOnKeyListener from View's private
        // mListenerInfo.mOnKeyListener, so this helper depends on those platform field names.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        // Both the down and the up event are sent, as a real key press delivers them, so the test
        // passes whichever event the hub reacts to.
        keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyHttpErrorAndPlainCloseEndTheHub() {
        ViewGroup container = open(true);
        WebView web = webView(container);
        // Two history entries make the first back press a history step rather than a close.
        shadowOf(web).pushEntryToHistory("https://login.example/hub");
        shadowOf(web).pushEntryToHistory("https://login.example/hub/next");
        back(web);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(container.isAttachedToWindow());
        // The second press finds no earlier page and closes the hub with the same close payload
        // that a background tap gives.
        back(web);
        shadowOf(activity.getMainLooper()).idle();
        assertNull(container.getParent());
        assertEquals(List.of("onSuccess {\"action\": \"close\"}"), calls);

        web = webView(open(true));
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, request("https://login.example/hub", true),
                new WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", Map.of(), null));
        shadowOf(activity.getMainLooper()).idle();
        // A main-frame HTTP error reports the status code and reason phrase with the URL, here as
        // the second answer.
        assertEquals("onError HTTP error: 503 Service Unavailable at URL: https://login.example/hub", calls.get(1));

        ((LoginHubClientBridge) shadowOf(webView(open(true))).getJavascriptInterface("LoginHubClientBridge")).close();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("onSuccess { }", calls.get(2));
    }

    @Test
    public void oAuthPagesGoToTheBrowserAndTheRedirectReloadsThePage() {
        WebView web = webView(open(true));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Of these four requests, only the main-frame request for the Google OAuth page is taken
        // out of the WebView; the same page as a sub-frame request stays inside.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://login.example/hub/next", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://accounts.google.com/o/oauth2/auth", false)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("about:blank", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://accounts.google.com/o/oauth2/auth?client_id=1", true)));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://accounts.google.com/o/oauth2/auth?client_id=1", tab.getDataString());
        // The Custom Tabs session extra shows the page opens in a Custom Tab, not in a plain
        // browser view.
        assertTrue(tab.getExtras().containsKey("android.support.customtabs.extra.SESSION"));

        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("heroesofhistory://loginhub?auth_result=ok&auth_provider=google"));
        OAuthRedirectActivity redirectActivity = Robolectric.buildActivity(OAuthRedirectActivity.class, redirect).setup().get();
        // The hub's side of the redirect runs on the main looper, which is idled before the hub is
        // checked.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(redirectActivity.isFinishing());
        assertEquals(activity.getClass().getName(), shadowOf(redirectActivity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("https://login.example/hub?auth_result=ok&auth_provider=google", shadowOf(web).getLastLoadedUrl());
        assertEquals(Map.of("Authorization", "Basic dXNlcjpwYXNz"), shadowOf(web).getLastAdditionalHttpHeaders());
    }
}
