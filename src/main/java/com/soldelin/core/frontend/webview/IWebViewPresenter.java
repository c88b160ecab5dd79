/*
 * Defines the logic that the fragment delegates for input and navigation. This covers key and
 * touch events, the button click, URL overriding, file choosing and its activity result, and the
 * error-ignoring regex. It also holds a clear-history flag that the fragment and its page
 * callbacks share.
 */
package com.soldelin.core.frontend.webview;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;

import com.soldelin.core.frontend.webview.data.KeyList;

interface IWebViewPresenter {
    boolean onWebViewKeyEvent(int keyCode, KeyEvent event);

    /**
     * This method allows to react to button click inside the WebView.
     */
    void onButtonClick();

    boolean onLayoutTouch(MotionEvent event);

    void onPageStarted(String url);

    void openFileChooser(ValueCallback<Uri> uploadMsg);

    boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

    void onActivityResult(int resultCode, Intent intent);

    /**
     * The fragment sends a file chooser activity result on only while this is non-null.
     */
    ValueCallback<Uri[]> getFilePathCallback();

    String getRegexToIgnoreErrors();

    boolean shouldOverrideUrlLoading(WebResourceRequest webResourceRequest);

    boolean shouldOverrideUrlLoading(String url);

    /**
     * updateWebView sets the flag to true. onPageFinished clears the web view history and resets
     * it to false. webViewCanGoBack returns false while it is set.
     */
    boolean shouldClearHistory();

    void setClearHistory(boolean clearHistory);

    void setKeysToCloseWebView(KeyList keyList);

    void setRegexToIgnoreErrors(String regex);

    /**
     * The fragment's error handlers drop an error when the failing URL matches.
     */
    boolean regexMatchesWith(String url);
}
