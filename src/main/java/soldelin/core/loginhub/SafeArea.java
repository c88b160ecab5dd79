package soldelin.core.loginhub;

import android.graphics.Insets;
import android.os.Build;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class SafeArea {
    /**
     * Applies the safe area insets for the menu to be displayed correctly and not over the cutout.
     * @param container parent view of the webview, that covers the whole screen.
     * @param adjustStartX added to the left and right margins of the webview.
     * @param adjustStartY added to the top and bottom margins of the webview.
     * @param webview webview.
     */
    public static void apply(ViewGroup container, int adjustStartX, int adjustStartY, WebView webview) {
        // Replaces any earlier insets listener on the container.
        container.setOnApplyWindowInsetsListener((v, insets) -> {
            int left, top, right, bottom;

            // Android 11 and later read system bar insets; older versions use the deprecated
            // system window insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
                left = systemBars.left;
                top = systemBars.top;
                right = systemBars.right;
                bottom = systemBars.bottom;

            } else {
                @SuppressWarnings("deprecation")
                var windowLeft = insets.getSystemWindowInsetLeft();
                @SuppressWarnings("deprecation")
                var windowTop = insets.getSystemWindowInsetTop();
                @SuppressWarnings("deprecation")
                var windowRight = insets.getSystemWindowInsetRight();
                @SuppressWarnings("deprecation")
                var windowBottom = insets.getSystemWindowInsetBottom();

                left = windowLeft;
                top = windowTop;
                right = windowRight;
                bottom = windowBottom;
            }

            LoginHubLog.info("Window insets changed: " + left + ", " + top + ", " + right + ", " + bottom);

            // The cast requires the webview's parent to use FrameLayout params. Any other layout
            // throws ClassCastException.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webview.getLayoutParams();
            // Example: left inset 40 with adjustStartX 16 gives a left margin of 56; the right
            // margin also gets the extra 16.
            params.setMargins(left + adjustStartX, top + adjustStartY, right + adjustStartX, bottom + adjustStartY);
            webview.setLayoutParams(params);

            // Insets are returned unconsumed, so other views still receive them.
            return insets;
        });

        // Asks for insets now, so margins are set without waiting for the next insets change.
        container.requestApplyInsets();
    }
}
