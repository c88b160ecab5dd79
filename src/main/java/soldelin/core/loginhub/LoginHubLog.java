/*
 * Writes login logs under one tag with a fixed prefix and offers timing markers that callers later
 * close through closeTimingMarker.
 */
package soldelin.core.loginhub;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class LoginHubLog {
    private static final String TAG = "LoginHub";
    private static final String PREFIX = "[LoginHub] [Android] ";

    public static void info(String message) {
        Log.i(TAG, PREFIX + message);
    }

    public static void error(String message) {
        Log.e(TAG, PREFIX + message);
    }

    // Timing scopes are disabled in this build.
    public static AutoCloseable timingScope(String label) {
        // Callers receive null, which closeTimingMarker treats as a no-op.
        return null;
    }

    static void closeTimingMarker(AutoCloseable timingMarker) {
        // Exceptions from close are logged rather than thrown, so a failing marker cannot
        // interrupt the caller, such as page-load handling.
        try {
            if (timingMarker == null)
                return;

            timingMarker.close();
        } catch (Exception e) {
            LoginHubLog.info("Failed to close timing marker: " + e.getMessage());
        }
    }

    /**
     * Records the start time at construction and logs the elapsed time and start clock time when
     * closed.
     */
    private static class TimingScopeImpl implements AutoCloseable {
        private final String label;
        private final long startTimeMs;

        TimingScopeImpl(String label) {
            this.label = label;
            this.startTimeMs = System.currentTimeMillis();
        }

        @Override
        public void close() {
            // Example: a start of 10,000 ms and a close at 10,250 ms logs "completed in 250ms".
            var elapsedMs = System.currentTimeMillis() - startTimeMs;
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
            var startTime = sdf.format(new Date(startTimeMs));

            LoginHubLog.info("[Timing] '" + label + "' completed in " + elapsedMs +"ms, started at: " + startTime);
        }
    }
}
