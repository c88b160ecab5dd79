package soldelin.core.loginhub;

import android.webkit.JavascriptInterface;

class LoginHubClientBridge {
    private final WebViewDisplay webView;
    private final String locale;

    LoginHubClientBridge(WebViewDisplay webView, String locale) {
        this.webView = webView;
        this.locale = locale;
    }

    @JavascriptInterface
    public String getLocale() {
        LoginHubLog.info("LoginHubClientBridge.getLocale: " + locale);
        // Falls back to "en-US" when no locale was given.
        return locale != null ? locale : "en-US";
    }

    @JavascriptInterface
    public void close() {
        LoginHubLog.info("LoginHubClientBridge.close");
        webView.close();
    }

    /**
     * Overload of close(); a payload from the page is forwarded unparsed.
     */
    @JavascriptInterface
    public void close(String payload) {
        LoginHubLog.info("LoginHubClientBridge.close with JSON payload: " + payload);
        webView.close(payload);
    }
}
