/*
 * Facade over WebViewDisplay for the login web view.
 */
package soldelin.core.loginhub;

import android.app.Activity;

public class LoginHub {
    private WebViewDisplay webViewDisplay;

    /**
     * Must run before open, since open uses the display created here.
     */
    public void initialize(Activity activity) {
        LoginHubLog.info("LoginHub initialized.");
        webViewDisplay = new WebViewDisplay();
        webViewDisplay.initialize(activity);
    }

    public void open(WebViewRequest webViewRequest, CloseCallback closeCallback) {
        webViewDisplay.open(webViewRequest, closeCallback);
    }
}
