/*
 * Exposed to the login page's JavaScript. It lets the page read the locale and close the web view,
 * with or without a payload, by forwarding to WebViewDisplay.
 */
package soldelin.core.loginhub;

import android.webkit.JavascriptInterface;

class LoginHubClientBridge {
    private final WebViewDisplay webViewDisplay;
    private final String locale;

    LoginHubClientBridge(WebViewDisplay webViewDisplay, String locale) {
        this.webViewDisplay = webViewDisplay;
        this.locale = locale;
    }

    @JavascriptInterface
    public String getLocale() {
        LoginHubLog.info("LoginHubClientBridge.getLocale: " + locale);
        // Falls back to "en-US" when no locale was supplied.
        return locale != null ? locale : "en-US";
    }

    @JavascriptInterface
    public void close() {
        LoginHubLog.info("LoginHubClientBridge.close");
        webViewDisplay.close();
    }

    /**
     * The payload string is forwarded as-is for WebViewDisplay to interpret.
     */
    @JavascriptInterface
    public void close(String payload) {
        LoginHubLog.info("LoginHubClientBridge.close with JSON payload: " + payload);
        webViewDisplay.close(payload);
    }
}
