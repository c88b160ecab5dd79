/*
 * Entry points that Unity calls with strings and flags: JSON arguments are decoded with Gson and
 * the results are passed to an ICoreWebView. The public constructor builds a CoreWebView on
 * Unity's current activity with callbacks that message Unity, then replaces the global Logger with
 * a UnityLogger. The package constructor takes a ready CoreWebView and leaves the logger
 * unchanged. When Gson rejects a JSON string, the error is caught and logged, and the call returns
 * without changing keys or opening a page.
 */
package com.soldelin.core.frontend.webview.unity;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.soldelin.core.frontend.webview.CoreWebView;
import com.soldelin.core.frontend.webview.ICoreWebView;
import com.soldelin.core.frontend.webview.ICoreWebViewCallbacks;
import com.soldelin.core.frontend.webview.data.ButtonConfig;
import com.soldelin.core.frontend.webview.data.KeyList;
import com.soldelin.core.frontend.webview.data.PageVO;
import com.soldelin.core.frontend.webview.data.Viewport;
import com.soldelin.core.frontend.webview.logger.Logger;
import com.soldelin.core.frontend.webview.unity.logger.UnityLogger;
import com.unity3d.player.UnityPlayer;

public class CoreWebViewUnityBridge implements ICoreWebViewUnityBridge {

    /**
     * Created with each bridge, but its target game object is set only later by SetListener
     * through coreWebView.
     */
    private final ICoreWebViewCallbacks callbacks = new CoreWebViewCallbacksUnityBridge();
    private final ICoreWebView coreWebView;

    public CoreWebViewUnityBridge() {
        coreWebView = new CoreWebView(UnityPlayer.currentActivity, callbacks);
        // Runs after CoreWebView is built, so anything logged during that construction still goes
        // to the previous logger.
        Logger.setLogger(new UnityLogger());
    }

    CoreWebViewUnityBridge(CoreWebView coreWebView) {
        this.coreWebView = coreWebView;
    }

    @Override
    public void SetListener(String gameObject) {
        coreWebView.setListener(gameObject);
    }

    @Override
    public void SetRegexToIgnoreErrors(String regex) {
        coreWebView.setRegexToIgnoreErrors(regex);
    }

    @Override
    public void SetIgnoreErrorsAfterClosing(boolean ignoreAfterClosing) {
        coreWebView.setIgnoreErrorsAfterClosing(ignoreAfterClosing);
    }

    @Override
    public void SetKeysToCloseWebView(String jsonKeys) {
        try {
            Gson gson = new Gson();
            // Expects the list under the key "Keys", for example {"Keys":["close","done"]}.
            KeyList keys = gson.fromJson(jsonKeys, KeyList.class);
            coreWebView.setKeysToCloseWebView(keys);
        } catch (JsonParseException e) {
            Logger.error("KeyList json string is not in correct format :\n" + jsonKeys);
        }
    }

    @Override
    public void SetVisibility(boolean visible) {
        coreWebView.setVisibility(visible);
    }

    @Override
    public void OpenPage(String jsonPage) {
        try {
            Gson gson = new Gson();
            // Only url, webviewRect and visible are used here; a missing "visible" stays false, so
            // the page opens hidden.
            PageVO page = gson.fromJson(jsonPage, PageVO.class);
            Viewport webViewRectangle = page.webviewRect;
            coreWebView.openPage(page.url, webViewRectangle, page.visible);
        } catch (JsonParseException e) {
            Logger.error("PageWithButton json string is not in correct format :\n" + jsonPage);
        }
    }

    @Override
    public void OpenPageWithCloseButton(String jsonPage) {
        try {
            Gson gson = new Gson();
            PageVO page = gson.fromJson(jsonPage, PageVO.class);
            Viewport webViewRectangle = page.webviewRect;
            Viewport buttonRectangle = page.buttonRect;
            // Both colour objects are required; a page without one is refused as malformed.
            if (page.buttonBgColor == null || page.buttonTextColor == null) {
                // Thrown into the catch below, so a missing colour is logged the same way as a
                // JSON syntax error.
                throw new JsonParseException("A button colour is missing");
            }
            // toArgb packs each colour object into the single int that ButtonConfig stores.
            int buttonBackgroundColor = page.buttonBgColor.toArgb();
            int buttonTextColor = page.buttonTextColor.toArgb();
            ButtonConfig buttonConfig = new ButtonConfig(buttonBackgroundColor, page.buttonText, buttonTextColor );

            coreWebView.openPageWithCloseButton(page.url, webViewRectangle, buttonRectangle, buttonConfig, page.visible);
        } catch (JsonParseException e) {
            Logger.error("PageWithButton json string is not in correct format :\n" + jsonPage);
        }
    }

    @Override
    public void CloseWebView() {
        coreWebView.closeWebView();
    }
}
