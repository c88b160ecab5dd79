/*
 * Short-lived activity that receives the OAuth redirect URI. It passes the URI to
 * WebViewDisplay.handleOAuthRedirect, relaunches the host activity WebViewDisplay reports as
 * active, and then finishes.
 */
package soldelin.core.loginhub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.safedk.android.utils.Logger;

/**
 * Two jobs:
 *  1. Hand the OAuth redirect data over to the WebViewDisplay.
 *  2. Bring the LoginHub host activity back to the foreground.
 */
public class OAuthRedirectActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The redirect is handed over before the host is brought forward, so the display already
        // has the data when it resumes.
        WebViewDisplay.handleOAuthRedirect(getIntent().getData());
        bringHostActivityToFront();
        // Finishing keeps this activity out of the back stack.
        finish();
    }

    private void bringHostActivityToFront() {
        var hostActivity = WebViewDisplay.getActiveHostActivity();
        // With no active host, the activity only finishes.
        if (hostActivity == null)
            return;

        var intent = new Intent(this, hostActivity.getClass());
        // CLEAR_TOP with SINGLE_TOP removes activities above an existing host instance and
        // delivers the intent to that instance instead of creating a new one.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        safedk_OAuthRedirectActivity_startActivity_36473c24f9aade4eaa70c18c3a086427(this, intent);
    }

    /**
     * Logs the call, returns without starting anything when the intent is null, and otherwise
     * starts the activity from the given activity.
     */
    public static void safedk_OAuthRedirectActivity_startActivity_36473c24f9aade4eaa70c18c3a086427(OAuthRedirectActivity oAuthRedirectActivity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Linnogames/core/loginhub/OAuthRedirectActivity;->startActivity(Landroid/content/Intent;)V");

        if (intent == null)
            return;

        oAuthRedirectActivity.startActivity(intent);
    }
}
