/*
 * Defines what the presenter can ask of the fragment: back navigation, closing, starting
 * activities, and the web view's hit rectangle.
 */
package com.soldelin.core.frontend.webview;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

interface IWebView {
    void webViewGoBack();

    boolean webViewCanGoBack();

    void closeWebView();

    void startActivityForResult(Intent intent);

    void startDialActivity(Uri uri);

    void startSendToActivity(Uri uri);

    Rect getWebViewHitRect();
}
