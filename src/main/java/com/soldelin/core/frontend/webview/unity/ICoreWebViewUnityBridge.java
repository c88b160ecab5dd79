/*
 * Calls that Unity makes on the bridge: JSON strings carry the keyword list and page descriptions,
 * and the other calls take plain strings or flags.
 */
package com.soldelin.core.frontend.webview.unity;

public interface ICoreWebViewUnityBridge {
    void SetListener(String gameObject);

    void SetRegexToIgnoreErrors(String regex);

    void SetIgnoreErrorsAfterClosing(boolean ignoreAfterClosing);

    void SetKeysToCloseWebView(String jsonKeys);

    void SetVisibility(boolean visible);

    void OpenPage(String jsonPage);

    void OpenPageWithCloseButton(String jsonPage);

    void CloseWebView();
}
