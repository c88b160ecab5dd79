/*
 * Gives callers one entry point to a web view overlay that is kept in a WebViewFragment. The
 * public constructor creates the fragment, hands it the callbacks and adds it to the activity.
 * Most methods log the request and forward it to the fragment, which does the UI work on the
 * activity's UI thread. setListener is the exception and goes only to the callbacks object. The
 * fragment builds its view in onCreate, which runs only once the add transaction executes. It also
 * captures the activity it posts to at that point, so the forwarded calls need that step to have
 * run first.
 */
package com.soldelin.core.frontend.webview;

import android.app.Activity;

import com.soldelin.core.frontend.webview.data.ButtonConfig;
import com.soldelin.core.frontend.webview.data.KeyList;
import com.soldelin.core.frontend.webview.data.Viewport;
import com.soldelin.core.frontend.webview.logger.Logger;

public class CoreWebView implements ICoreWebView {
    private final WebViewFragment webViewFragment;
    private final ICoreWebViewCallbacks callbacks;

    /**
     * Wraps an existing fragment without adding it to an activity and without giving it the
     * callbacks.
     */
    CoreWebView(WebViewFragment fragment, ICoreWebViewCallbacks callbacks) {
        this.callbacks = callbacks;
        this.webViewFragment = fragment;
    }

    public CoreWebView(Activity activity, ICoreWebViewCallbacks callbacks) {
        this.callbacks = callbacks;
        webViewFragment = new WebViewFragment();
        // The callbacks are set before the fragment is added, so its page events have a target
        // from the start.
        webViewFragment.setCallbacks(callbacks);
        // The fragment is added by tag with no container view, so it has no view of its own and
        // places its overlay into the activity content. commitAllowingStateLoss lets the commit go
        // ahead even after the activity has saved its state.
        activity.getFragmentManager().beginTransaction().add(webViewFragment, WebViewFragment.FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void setListener(String listener) {
        Logger.debug("CoreWebView::setListener - setting the listener object name with: " + listener);
        callbacks.setListener(listener);
    }

    @Override
    public void setRegexToIgnoreErrors(String regex) {
        Logger.debug("CoreWebView::setRegexToIgnoreErrors - setting the regex to ignore the callback for error: " + regex);
        webViewFragment.setRegexToIgnoreErrors(regex);
    }

    @Override
    public void setIgnoreErrorsAfterClosing(boolean ignore) {
        // The fragment reads this flag in its main-frame error handler to drop errors that arrive
        // while the overlay is hidden.
        webViewFragment.setIgnoreErrorsAfterClosing(ignore);
    }

    @Override
    public void setKeysToCloseWebView(KeyList keyList) {
        Logger.debug("CoreWebView::setKeysToCloseWebView - setting the keys to close web view with: " + keyList.toString());
        webViewFragment.setKeysToCloseWebView(keyList);
    }

    @Override
    public void setVisibility(boolean visible) {
        Logger.debug("CoreWebView::setVisibility - setting the visibility of the web view to: " + (visible ? "visible" : "not visible"));
        webViewFragment.setVisibility(visible);
    }

    @Override
    public void closeWebView() {
        Logger.debug("CoreWebView::closeWebView - closing the web view");
        webViewFragment.closeWebView();
    }

    @Override
    public void openPage(String url, Viewport pageViewport, boolean isVisible) {
        Logger.debug("CoreWebView::openPage - opening the web view and loading the url: " + url);
        // Null button viewport and config send updateWebView to its last branch, which hides a
        // button left over from an earlier openPageWithCloseButton.
        webViewFragment.updateWebView(url, pageViewport, null, null);
        // Both steps are posted through runOnUiThread in this order, so the URL load is queued
        // before the show or hide.
        webViewFragment.setVisibility(isVisible);
    }

    @Override
    public void openPageWithCloseButton(String url, Viewport pageViewport, Viewport buttonViewport,
            ButtonConfig buttonConfig, boolean isVisible) {
        Logger.debug("CoreWebView::openPageWithCloseButton - opening the web view with close button and loading the url: " + url);
        // The button is drawn only if both viewport dimensions are positive and a config is given;
        // otherwise an existing button is hidden.
        webViewFragment.updateWebView(url, pageViewport, buttonViewport, buttonConfig);
        webViewFragment.setVisibility(isVisible);
    }
}
