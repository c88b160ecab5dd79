/*
 * Watches the login web view's navigation and loading. Main-frame navigations to Google, Apple or
 * Facebook OAuth endpoints are handed to WebViewDisplay.openAuthTab instead of loading inline.
 * When a page finishes, it hides the loading indicator, closes the content timing marker and
 * injects a CSS override. Main-frame load and HTTP errors, and every SSL error, are reported to
 * WebViewDisplay.handleError.
 */
package soldelin.core.loginhub;

import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.Locale;
import java.util.Set;

class LoginHubWebViewClient extends WebViewClient {
    /**
     * Host must equal one in the set exactly, and the path must contain the substring. For
     * example, accounts.google.com/o/oauth2/v2/auth matches, while accounts.google.com/signin and
     * sub.accounts.google.com do not.
     */
    private record OAuthUrlMatcher(Set<String> hosts, String pathSubstring) {
        boolean matches(Uri uri) {
            var path = uri.getPath();
            return uri.getHost() != null && hosts.contains(uri.getHost()) && path != null && path.contains(pathSubstring);
        }
    }

    private static final List<OAuthUrlMatcher> OAUTH_URL_MATCHERS = List.of(
            new OAuthUrlMatcher(Set.of("accounts.google.com"), "/o/oauth2/"),
            new OAuthUrlMatcher(Set.of("appleid.apple.com"), "/auth/authorize"),
            new OAuthUrlMatcher(Set.of("limited.facebook.com", "www.facebook.com"), "/dialog/oauth")
    );

    private final WebViewDisplay webViewDisplay;
    private final AutoCloseable openTimingMarker_WebContent;

    public LoginHubWebViewClient(WebViewDisplay webViewDisplay, AutoCloseable openTimingMarker_WebContent) {
        this.webViewDisplay = webViewDisplay;
        this.openTimingMarker_WebContent = openTimingMarker_WebContent;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Only top-level navigations are redirected; subframe requests always load in the web
        // view.
        if (request.isForMainFrame() && isExternalOAuthUrl(uri)) {
            LoginHubLog.info("Handing off OAuth navigation to a Custom Tab: " + uri);
            webViewDisplay.openAuthTab(uri);
            // Returning true stops the web view from loading the URL itself.
            return true;
        }

        return false;
    }

    private static boolean isExternalOAuthUrl(Uri uri) {
        return OAUTH_URL_MATCHERS.stream().anyMatch(matcher -> matcher.matches(uri));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webViewDisplay.hideLoadingIndicator();

        LoginHubLog.info("Loaded WebView url: " + url);
        // Closes the marker passed in at construction; a null marker is ignored.
        LoginHubLog.closeTimingMarker(openTimingMarker_WebContent);

        // Makes any element whose class contains "loginHubContainer" transparent, using !important
        // to override the page's own styles.
        var script = """
                (function() {
                  const style = document.createElement('style');
                  style.textContent = '[class*="loginHubContainer"] { background-color: rgba(0, 0, 0, 0) !important; }';
                  document.head.appendChild(style);
                  console.log('[LoginHub] CSS override injected');
                })();
                """;
        // The script's result is not needed, so no callback is passed.
        view.evaluateJavascript(script, null);
        LoginHubLog.info("Injected CSS override");
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Locale.US keeps the numeric error code formatted the same on every device.
        handleError(request, String.format(Locale.US, "WebView error: %s (code: %d) at URL: %s",
                error.getDescription(),
                error.getErrorCode(),
                request.getUrl()));
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        handleError(request, String.format(Locale.US, "HTTP error: %d %s at URL: %s",
                errorResponse.getStatusCode(),
                errorResponse.getReasonPhrase(),
                request.getUrl()));
    }

    private void handleError(WebResourceRequest request, String errorMessage) {
        LoginHubLog.error(errorMessage);
        // Subresource failures are only logged; only a main-frame failure is escalated to the
        // display.
        if (request.isForMainFrame()) {
            webViewDisplay.handleError(errorMessage);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
        String errorMessage = String.format(Locale.US, "SSL error: %s at URL: %s",
                getSslErrorMessage(error),
                error.getUrl());
        // SECURITY: Always cancel on SSL errors — never call handler.proceed().
        // Silently accepting SSL errors enables MITM attacks.
        handler.cancel();
        LoginHubLog.error(errorMessage);
        // Unlike load and HTTP errors, SSL errors are escalated whatever frame they come from.
        webViewDisplay.handleError(errorMessage);
    }

    private String getSslErrorMessage(SslError error) {
        // Unrecognised error codes fall through to a generic message carrying the numeric code.
        return switch (error.getPrimaryError()) {
            case SslError.SSL_NOTYETVALID -> "SSL certificate is not yet valid";
            case SslError.SSL_EXPIRED -> "SSL certificate has expired";
            case SslError.SSL_IDMISMATCH -> "SSL certificate hostname mismatch";
            case SslError.SSL_UNTRUSTED -> "SSL certificate authority is not trusted";
            case SslError.SSL_DATE_INVALID -> "SSL certificate date is invalid";
            default -> "SSL certificate is invalid. Error code: " + error.getPrimaryError();
        };
    }
}
