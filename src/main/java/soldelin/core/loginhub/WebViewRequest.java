package soldelin.core.loginhub;

/**
 * A null or empty basicAuthToken sends no Authorization header.
 */
public record WebViewRequest(
        String backendBaseUrl,
        String destinationUrl,
        String hubToken,
        String locale,
        String basicAuthToken,

        // true = container tap closes the WebView
        // false = container tap is ignored
        boolean closeOnBackgroundTap
) {}
