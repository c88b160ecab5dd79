/*
 * Receives the page and close events that the overlay reports, plus the listener name.
 */
package com.soldelin.core.frontend.webview;

public interface ICoreWebViewCallbacks {
    void onPageLoadingStarted(String url);

    void onPageLoadingFinished(String url);

    void onPageLoadingFailed(String error);

    void onWebViewClosed();

    void setListener(String listener);
}
