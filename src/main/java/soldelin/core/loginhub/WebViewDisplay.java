/*
 * Shows a login page in a WebView laid over the host Activity and reports how it ended through a
 * CloseCallback. initialize must run first, because every other method uses hostActivity. open
 * stores the request and callback, then on the UI thread removes any earlier overlay and builds a
 * dimmed container with a spinner and a WebView. That WebView loads the destination URL, with a
 * Basic auth header when a token is set. The page can start an external OAuth tab; the static
 * handleOAuthRedirect sends the redirect to the instance held in activeInstance, which reloads the
 * earlier page with the result. Back key, background tap, close and handleError all end in
 * closeWithCallback, which removes the views and fires the callback once.
 */
package soldelin.core.loginhub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

public class WebViewDisplay {
    private Activity hostActivity;
    private WebView webView;
    private ViewGroup container;
    private WebViewRequest request;
    private CloseCallback callback;
    private ProgressBar loadingIndicator;

    /**
     * Set by openAuthTab and cleared by a redirect, by closing, or when the host resumes; the
     * resume listener only reads it to log a cancelled tab.
     */
    private boolean oAuthTabInProgress;
    /**
     * Page URL captured as the auth tab opens and used as the base for the reload after the
     * redirect; when it is null, no reload happens.
     */
    private String urlBeforeAuthTab;
    private static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";
    private static final String EXTRA_ENABLE_EPHEMERAL_BROWSING = "androidx.browser.customtabs.extra.ENABLE_EPHEMERAL_BROWSING";

    /**
     * Static so the redirect entry point, which holds no instance, can reach the display that
     * opened the tab; an instance clears it only while it still owns it.
     */
    private static WebViewDisplay activeInstance;

    /**
     * The UI marker spans from open until the container is on screen; the web-content marker is
     * handed to the WebViewClient.
     */
    private AutoCloseable openTimingMarker_UI;
    private AutoCloseable openTimingMarker_WebContent;

    public void initialize(Activity activity) {
        this.hostActivity = activity;
        // Listen for Activity resume lifecycle events to detect
        // when the user returns without completing auth.
        this.hostActivity.getApplication()
                .registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityResumed(Activity resumedActivity) {
                        // Only care about the host activity
                        if (resumedActivity != hostActivity) return;

                        if (!oAuthTabInProgress) return;

                        // User returned without completing auth.
                        // handleOAuthRedirect() would have already cleared the flag,
                        // so this only fires when the user left without completing OAuth.
                        oAuthTabInProgress = false;
                        LoginHubLog.info("OAuth Custom Tab closed without a redirect - " +
                                "treating as cancelled.");
                    }

                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity destroyedActivity) {
                        // Released with the host, so a destroyed host is not kept alive.
                        if (destroyedActivity == hostActivity) destroyedActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    }
                });
    }

    /**
     * Calling this again replaces the stored callback without invoking the previous one, and the
     * old overlay is torn down before the new one is built.
     */
    void open(WebViewRequest request, CloseCallback callback) {
        this.request = request;
        this.callback = callback;
        this.openTimingMarker_UI = LoginHubLog.timingScope("Open WebView UI");

        hostActivity.runOnUiThread(() -> {
            destroyWebView();
            createAndShowWebView();
        });
    }

    private void createAndShowWebView() {
        // Full screen container
        container = new FrameLayout(hostActivity);
        // ARGB value: alpha 0x99 is 153 of 255, so the background is about 60% opaque black.
        container.setBackgroundColor(0x99000000);
        container.setClickable(true);
        // Taps on the 46dp side margins around the WebView land on the container and reach this
        // listener.
        container.setOnClickListener(v -> {
            if (request.closeOnBackgroundTap()) {
                LoginHubLog.info("Container tapped - closing WebView");
                close("{\"action\": \"close\"}");
            } else {
                LoginHubLog.info("Container tapped - ignored for this destination");
            }
        });

        // Add loading indicator (dynamic view - stays native)
        loadingIndicator = new ProgressBar(hostActivity, null, android.R.attr.progressBarStyleLarge);
        loadingIndicator.setIndeterminate(true);
        FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        indicatorParams.gravity = Gravity.CENTER;
        container.addView(loadingIndicator, indicatorParams);

        // Set container as full screen content
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // addContentView stacks the container above the Activity's existing content instead of
        // replacing it.
        hostActivity.addContentView(container, containerParams);

        LoginHubLog.closeTimingMarker(openTimingMarker_UI);
        // Must be assigned before setupWebView, which passes this marker to the WebViewClient.
        this.openTimingMarker_WebContent = LoginHubLog.timingScope("Load WebView Content");
        // Create WebViewControl second
        webView = new WebView(hostActivity);
        setupWebView();

        // Show WebView on UI thread
        hostActivity.runOnUiThread(() -> {
            // If a close ran before this posted task, the container is already gone and the page
            // is not loaded.
            if (container == null) return;

            // Add WebView to container
            FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // For example, with a density of 2.0, 46dp gives a margin of 92 px on the left and
            // right.
            int margin = ToPixels(46f);
            webParams.setMargins(margin, 0, margin, 0);
            container.addView(webView, webParams);

            // SafeArea auf WebView
            SafeArea.apply(container, margin, 0, webView);

            final Map<String, String> headers = buildAuthHeaders();

            webView.loadUrl(request.destinationUrl(), headers);
        });
    }

    /**
     * Returns an empty map when the token is null or empty, so the request goes out with no
     * Authorization header; it is used for both the first load and the reload after a redirect.
     */
    private Map<String, String> buildAuthHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (request.basicAuthToken() != null && !request.basicAuthToken().isEmpty()) {
            headers.put("Authorization", "Basic " + request.basicAuthToken());
        }
        return headers;
    }

    private int ToPixels(float dp) {
        float density = hostActivity.getResources().getDisplayMetrics().density;
        // The cast truncates: 46dp at density 2.625 is 120.75, which becomes 120 px.
        return (int) (dp * density);
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // The WebView needs focus so that its key listener receives the back key.
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
        webView.setOnKeyListener((v, keyCode, event) -> {
            // Only the down action is handled, so one press goes back or closes once rather than
            // again on key up.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                // First, try to let the WebView go back in its local history.
                // This keeps in-page navigation working.
                if (webView.canGoBack()) {
                    webView.goBack();
                    // Consume the event to prevent other handlers from receiving it.
                    return true;
                } else {
                    // The WebView has no more history, so the button press signals intent to close.
                    close("{\"action\": \"close\"}");
                    return true;
                }
            }
            // Event was not handled, allow other listeners to process it.
            return false;
        });

        // Make WebView transparent against the container's dimmed background
        webView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);

        // Page scripts reach this display under the name "LoginHubClientBridge"; the bridge also
        // gets the request's locale.
        webView.addJavascriptInterface(new LoginHubClientBridge(this, request.locale()),
                "LoginHubClientBridge");

        webView.setWebViewClient(new LoginHubWebViewClient(this, openTimingMarker_WebContent));

        // Each load bypasses the HTTP cache, so the page is always fetched fresh.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

        WebView.setWebContentsDebuggingEnabled(false);
        LoginHubLog.info("Debug mode: false");
    }

    /**
     * Needs a live webView, because its current URL is saved for the reload that follows the
     * redirect.
     */
    void openAuthTab(Uri tabUri) {
        this.oAuthTabInProgress = true;
        activeInstance = this;
        this.urlBeforeAuthTab = webView.getUrl();

        Intent intent = new Intent(Intent.ACTION_VIEW, tabUri);

        Bundle bundle = new Bundle();
        // Adding the Custom Tabs session extra, even with a null binder, asks a browser that
        // supports it to open the URL as a Custom Tab.
        bundle.putBinder(EXTRA_SESSION, null);
        intent.putExtras(bundle);

        hostActivity.startActivity(intent);
    }

    /**
     * Does nothing if no tab was opened or the display that opened it has since closed.
     */
    static void handleOAuthRedirect(Uri redirectUri) {
        WebViewDisplay instance = activeInstance;
        if (instance != null) instance.onOAuthRedirect(redirectUri);
    }

    static Activity getActiveHostActivity() {
        WebViewDisplay instance = activeInstance;
        return instance != null ? instance.hostActivity : null;
    }

    private void onOAuthRedirect(Uri redirectUri) {
        // Cleared at once so a later host resume does not log this login as cancelled.
        this.oAuthTabInProgress = false;

        String authResult = redirectUri != null ? redirectUri.getQueryParameter("auth_result") : null;
        String authProvider = redirectUri != null ? redirectUri.getQueryParameter("auth_provider") : null;
        LoginHubLog.info("OAuth Custom Tab redirected back with auth_result: "
                + authResult + ", provider: " + authProvider);

        hostActivity.runOnUiThread(() -> {
            if (webView != null && urlBeforeAuthTab != null) {
                // Example: ".../login?x=1" with result "ok" and provider "g" reloads
                // ".../login?x=1&auth_result=ok&auth_provider=g". Values left by an earlier
                // redirect are dropped first, so the page reads only this one's.
                Uri.Builder uriBuilder = Uri.parse(urlBeforeAuthTab).buildUpon();
                String query = Uri.parse(urlBeforeAuthTab).getEncodedQuery();
                if (query != null) {
                    // Example: "auth_result=old&x=1&auth_provider=p" becomes "&x=1" after the
                    // removal, and then "x=1" once the leading & is stripped.
                    uriBuilder.encodedQuery(query.replaceAll("(^|&)auth_(result|provider)=[^&]*", "").replaceFirst("^&", ""));
                }
                // A parameter missing from the redirect is not appended, so the page sees no value
                // for it.
                if (authResult != null) {
                    uriBuilder.appendQueryParameter("auth_result", authResult);
                }
                if (authProvider != null) {
                    uriBuilder.appendQueryParameter("auth_provider", authProvider);
                }
                String url = uriBuilder.build().toString();

                webView.loadUrl(url, buildAuthHeaders());
            }
        });
    }

    void close() {
        // A plain close reports success with an empty JSON object.
        close("{ }");
    }

    void close(String jsonResult) {
        closeWithCallback(jsonResult, false);
    }

    void handleError(String errorMessage) {
        // The message goes to onError rather than onSuccess; otherwise this follows the same
        // teardown as close.
        closeWithCallback(errorMessage, true);
    }

    void hideLoadingIndicator() {
        hostActivity.runOnUiThread(() -> {
            // Checking the parent makes repeat calls harmless, since the field is cleared after
            // the first removal.
            if (loadingIndicator != null && loadingIndicator.getParent() != null) {
                ((ViewGroup) loadingIndicator.getParent()).removeView(loadingIndicator);
                loadingIndicator = null;
                LoginHubLog.info("Loading indicator hidden");
            }
        });
    }

    /**
     * Every close path runs on the UI thread, so teardown never races with the tasks posted by
     * open.
     */
    private void closeWithCallback(String json, boolean isError) {
        hostActivity.runOnUiThread(() -> {
            this.oAuthTabInProgress = false;
            // Checked so that closing an old display does not take redirect routing away from a
            // newer one.
            if (activeInstance == this) activeInstance = null;
            destroyWebView();
            try {
                if (callback != null) {
                    if (isError) callback.onError(json);
                    else callback.onSuccess(json);
                }
            } finally {
                // Cleared in finally, so even if the callback throws, a second close finds no
                // callback and reports nothing twice.
                callback = null;
            }
        });
    }

    private void destroyWebView() {
        // Returns early when nothing is shown, which makes repeat closes and the first open
        // harmless.
        if (webView == null) return;

        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            parent.removeView(webView);
        }
        // The view is detached from its parent before it is destroyed, and both references are
        // nulled so later calls see nothing to tear down.
        webView.destroy();
        webView = null;

        if (container != null) {
            ViewGroup containerParent = (ViewGroup) container.getParent();
            if (containerParent != null) {
                containerParent.removeView(container);
            }
            container = null;
        }
        LoginHubLog.info("WebView destroyed.");
    }
}
