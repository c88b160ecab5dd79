/*
 * Defines the calls the host can make on the overlay web view. These calls set the listener name
 * and the error-ignoring rules, choose the keys that close it, and show, hide, open or close the
 * page. The page can open with or without a close button placed by its own viewport.
 */
package com.soldelin.core.frontend.webview;

import com.soldelin.core.frontend.webview.data.ButtonConfig;
import com.soldelin.core.frontend.webview.data.KeyList;
import com.soldelin.core.frontend.webview.data.Viewport;

public interface ICoreWebView {
    void setListener(String listener);

    void setRegexToIgnoreErrors(String regex);

    void setIgnoreErrorsAfterClosing(boolean ignore);

    void setKeysToCloseWebView(KeyList keys);

    void setVisibility(boolean visible);

    void closeWebView();

    void openPage(String url, Viewport pageViewport, boolean isVisible);

    void openPageWithCloseButton(String url, Viewport pageViewport, Viewport buttonViewport,
                                 ButtonConfig buttonConfig, boolean isVisible);
}
