/*
 * Drives CoreWebViewUnityBridge against a Robolectric activity and checks both the views it builds
 * and the Unity messages it prints. Setup creates the bridge and runs the main looper so its
 * overlay layout appears in the activity's content view. It then takes the layout, its WebView and
 * that view's WebViewClient, so tests can fire page events by hand. Standard output is redirected
 * before each test and restored after, and sent() drains it so each assertion sees only the
 * messages since the previous drain.
 */
package com.soldelin.core.frontend.webview.unity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoreWebViewUnityBridgeTest {
    /**
     * The JSON object is left open so each test can append more fields or just the closing brace.
     */
    private static final String PAGE = "{\"url\":\"https://example.org/news\",\"webviewRect\":{\"x\":10,\"y\":20,\"width\":300,\"height\":400},\"visible\":true";

    private final PrintStream out = System.out;
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private ActivityController<Activity> controller;
    private Activity activity;
    private CoreWebViewUnityBridge bridge;
    private ViewGroup layout;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void openBridge() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        UnityPlayer.currentActivity = activity;
        bridge = new CoreWebViewUnityBridge();
        // The bridge's layout is only found in the content view after the looper runs, so this
        // idle must come before the lookups below.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is the last child of the content view. The WebView is its first child, and
        // the close button, when used, is its second.
        layout = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        webView = (WebView) layout.getChildAt(0);
        client = shadowOf(webView).getWebViewClient();
        // Every expected message addresses the receiver name set here.
        bridge.SetListener("WebListener");
        System.setOut(new PrintStream(sent, true));
    }

    @After
    public void restoreOut() {
        System.setOut(out);
    }

    /** The UnitySendMessage lines printed since the last call. */
    private String sent() {
        shadowOf(Looper.getMainLooper()).idle();
        // Reading resets the buffer, so each message is returned by exactly one call. Trimming
        // drops the final newline, which is why expected strings end without one.
        String lines = sent.toString().trim();
        sent.reset();
        return lines;
    }

    private void fail(String url) {
        fail(url, true);
    }

    /**
     * Reports a host-lookup error for url to the client. Passing mainFrame false makes it a
     * failure of a sub-resource such as an image rather than of the page.
     */
    private void fail(String url, boolean mainFrame) {
        client.onReceivedError(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
    }

    @Test
    public void pageOpensWithCloseButtonReportsItsEventsAndCloses() {
        // Button colours are given as floats from 0 to 1. Red 1 with alpha 1 becomes 0xFFFF0000,
        // and white with alpha 0.5 becomes 0x80FFFFFF, since half of 255 rounds to 0x80.
        bridge.OpenPageWithCloseButton(PAGE + ",\"buttonRect\":{\"x\":250,\"y\":20,\"width\":60,\"height\":40},"
                + "\"buttonBgColor\":{\"r\":1,\"g\":0,\"b\":0,\"a\":1},\"buttonTextColor\":{\"r\":1,\"g\":1,\"b\":1,\"a\":0.5},\"buttonText\":\"Close\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals("https://example.org/news", shadowOf(webView).getLastLoadedUrl());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        // The webviewRect's x, y, width and height become the WebView's left margin, top margin,
        // width and height.
        assertEquals(List.of(10, 20, 300, 400), List.of(params.leftMargin, params.topMargin, params.width, params.height));
        Button button = (Button) layout.getChildAt(1);
        assertEquals("Close", button.getText().toString());
        assertEquals(0xFFFF0000, ((ColorDrawable) button.getBackground()).getColor());
        assertEquals(0x80FFFFFF, button.getCurrentTextColor());

        client.onPageStarted(webView, "https://example.org/news", null);
        client.onPageFinished(webView, "https://example.org/news");
        fail("https://example.org/news");
        // A failure message carries the error code, description and url on three lines. The code
        // -2 is the WebViewClient.ERROR_HOST_LOOKUP value that fail reports.
        assertEquals("UnitySendMessage WebListener.Webview_Unity_PageLoadingStarted https://example.org/news\n"
                + "UnitySendMessage WebListener.Webview_Unity_PageLoadingFinished https://example.org/news\n"
                + "UnitySendMessage WebListener.Webview_Unity_PageLoadingFailed Error:: -2\nDescription: net::ERR_NAME_NOT_RESOLVED\nUrl: https://example.org/news", sent());

        // Visibility changes are applied on the main looper, so the idle is needed before the
        // check.
        bridge.SetVisibility(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, layout.getVisibility());
        bridge.SetVisibility(true);
        // Clicking the close button hides the overlay and sends the closed message with no
        // argument.
        button.performClick();
        assertEquals("UnitySendMessage WebListener.Webview_Unity_WebViewClosed", sent());
        assertEquals(View.GONE, layout.getVisibility());

        // Reopening with OpenPage, which has no button fields, hides the button left over from the
        // earlier page. CloseWebView then loads about:blank and reports the close.
        bridge.OpenPage(PAGE + "}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, button.getVisibility());
        bridge.CloseWebView();
        assertEquals("UnitySendMessage WebListener.Webview_Unity_WebViewClosed", sent());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageWhoseUrlHoldsACloseKeyClosesTheOverlay() {
        // The key "close" matches the "Close" path of the second url, so case is not required to
        // match here. The closed message, with an empty argument, is sent before the
        // loading-started message for that url, and the overlay hides.
        bridge.SetKeysToCloseWebView("{\"Keys\":[\"close\"]}");
        bridge.OpenPage(PAGE + "}");
        client.onPageStarted(webView, "https://example.org/news", null);
        assertEquals("UnitySendMessage WebListener.Webview_Unity_PageLoadingStarted https://example.org/news", sent());
        client.onPageStarted(webView, "https://example.org/Close?done=1", null);
        assertEquals("UnitySendMessage WebListener.Webview_Unity_WebViewClosed \n"
                + "UnitySendMessage WebListener.Webview_Unity_PageLoadingStarted https://example.org/Close?done=1", sent());
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void errorsAreDroppedForTheRegexAndAfterClosing() {
        // A failing url that matches the regex sends nothing. After CloseWebView other failures
        // are still reported until SetIgnoreErrorsAfterClosing(true) is set.
        bridge.SetRegexToIgnoreErrors(".*/ads/.*");
        bridge.OpenPage(PAGE + "}");
        fail("https://example.org/ads/banner.js");
        assertEquals("", sent());
        bridge.CloseWebView();
        // Drains the closed message so the next check sees only the failure.
        sent();
        fail("https://example.org/news");
        assertTrue(sent().contains("Webview_Unity_PageLoadingFailed"));
        bridge.SetIgnoreErrorsAfterClosing(true);
        fail("https://example.org/news");
        assertEquals("", sent());
    }

    @Test
    public void aFailedImageOfALoadedPageIsNoFailedPage() {
        bridge.OpenPage(PAGE + "}");
        // A failure with mainFrame false, after the page opened, sends no failure message.
        fail("https://example.org/logo.png", false);
        assertEquals("", sent());
    }

    @Test
    public void pageOpenedWithoutAButtonColourIsRefused() {
        // This request lacks buttonRect and buttonTextColor, so the page is not shown and the
        // overlay stays hidden.
        bridge.OpenPageWithCloseButton(PAGE + ",\"buttonBgColor\":{\"r\":1,\"g\":0,\"b\":0,\"a\":1},\"buttonText\":\"Close\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void pageScriptClosingItsWindowHidesTheOverlay() {
        bridge.OpenPage(PAGE + "}");
        shadowOf(Looper.getMainLooper()).idle();
        // The page closing its own window through the chrome client hides the overlay and reports
        // it closed.
        shadowOf(webView).getWebChromeClient().onCloseWindow(webView);
        assertEquals("UnitySendMessage WebListener.Webview_Unity_WebViewClosed", sent());
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void newWindowsOpenOnlyTheTouchedLinkAndOnlyWhereAnAppTakesIt() {
        bridge.OpenPage(PAGE + "}");
        shadowOf(Looper.getMainLooper()).idle();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // onCreateWindow reads the touched link from the hit-test result set here.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/more"));
        // Without a user gesture nothing is started, and with one the touched link is started as
        // an activity. After checkActivities(true) no installed activity resolves the link, yet
        // the call still returns false without throwing. mailto and tel links are still taken
        // over.
        assertFalse(chrome.onCreateWindow(webView, false, false, null));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(chrome.onCreateWindow(webView, false, true, null));
        assertEquals("https://example.org/more", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(chrome.onCreateWindow(webView, false, true, null));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@example.org"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+4930123"));
    }

    @Test
    public void overlayMovesWithItsPageToTheActivityRecreatedOnRotation() {
        bridge.OpenPage(PAGE + "}");
        shadowOf(Looper.getMainLooper()).idle();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change recreates the activity. The same overlay is expected to be
        // parented by the new activity's content view and to keep its WebView and last loaded url.
        controller.configurationChange(landscape);
        assertTrue(controller.get() != activity);
        assertEquals(controller.get().findViewById(android.R.id.content), layout.getParent());
        bridge.SetVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals("https://example.org/news", shadowOf(webView).getLastLoadedUrl());
    }

    /** A press of the back key, handed to the view's key listener as the web engine does (Robolectric's engine drops keys). */
    private void back() {
        // Reads the key listener from View's private listener fields by reflection, then sends a
        // down and an up event as one press.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The user's finger on the overlay beside the page (at 5, 5; the page starts at 10, 20) for ms milliseconds. */
    private void touchBesideThePage(long ms) {
        // Both events share the down time and the up event is stamped ms later, so the overlay can
        // measure how long the press lasted.
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + ms, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void backKeyGoesBackOrClosesAndAShortTapOutsideThePageCloses() {
        bridge.OpenPage(PAGE + "}");
        shadowOf(Looper.getMainLooper()).idle();
        client.onPageFinished(webView, "https://example.org/news");
        // With two history entries the first back press goes back once. The second press closes
        // the overlay, after the earlier loading-finished message.
        shadowOf(webView).pushEntryToHistory("https://example.org/news");
        shadowOf(webView).pushEntryToHistory("https://example.org/news/more");
        back();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        back();
        assertEquals("UnitySendMessage WebListener.Webview_Unity_PageLoadingFinished https://example.org/news\n"
                + "UnitySendMessage WebListener.Webview_Unity_WebViewClosed", sent());
        assertEquals(View.GONE, layout.getVisibility());

        bridge.OpenPage(PAGE + "}");
        shadowOf(Looper.getMainLooper()).idle();
        // A 200 ms touch beside the page is ignored and a 50 ms one closes the overlay, so only a
        // short tap outside the page counts.
        touchBesideThePage(200);
        touchBesideThePage(50);
        assertEquals("UnitySendMessage WebListener.Webview_Unity_WebViewClosed", sent());
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void mailAndDialLinksStartTheirActivities() {
        bridge.OpenPage(PAGE + "}");
        // mailto and tel links are taken over with SENDTO and DIAL intents carrying the same uri.
        // An ordinary https link is left to the WebView and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@example.org"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.org", mail.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+4930123"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+4930123", dial.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/more"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
