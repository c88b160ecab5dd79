/*
 * Forwards web view events to Unity by calling UnitySendMessage on the game object named through
 * setListener, with a fixed method name per event and the URL or error text as argument. The
 * listener name is static, so it is shared by every instance. setListener has to run before any
 * event, or messages are sent with a null object name after only a warning.
 */
package com.soldelin.core.frontend.webview.unity;

import android.util.Log;

import com.soldelin.core.frontend.webview.ICoreWebViewCallbacks;
import com.unity3d.player.UnityPlayer;

public class CoreWebViewCallbacksUnityBridge implements ICoreWebViewCallbacks {
    /**
     * Each value is the name of the method invoked on the Unity listener object.
     */
    private static final String PageLoadingStarted = "Webview_Unity_PageLoadingStarted";
    private static final String PageLoadingFinished = "Webview_Unity_PageLoadingFinished";
    private static final String PageLoadingFailed = "Webview_Unity_PageLoadingFailed";
    private static final String WebViewClosed = "Webview_Unity_WebViewClosed";

    private static String listenerGameObject = null;

    @Override
    public void setListener(String gameObject) {
        if (listenerGameObject != null) {
            // A second setListener call still replaces the earlier listener after warning.
            Log.w("CoreWebViewModule", "Already had a listener object, something is probably wrong!");
        }

        listenerGameObject = gameObject;
    }

    @Override
    public void onPageLoadingStarted(String url) {
        sendMessageToUnity(PageLoadingStarted, url);
    }

    @Override
    public void onPageLoadingFinished(String url) {
        sendMessageToUnity(PageLoadingFinished, url);
    }

    @Override
    public void onPageLoadingFailed(String error) {
        sendMessageToUnity(PageLoadingFailed, error);
    }

    @Override
    public void onWebViewClosed() {
        // Closing carries no data, but UnitySendMessage always takes a string, so an empty one is
        // sent.
        sendMessageToUnity(WebViewClosed, "");
    }

    private void sendMessageToUnity(String methodName, String data) {
        if (listenerGameObject == null) {
            Log.w("CoreWebViewModule", "Listener is null, did you set it?");
        }
        UnityPlayer.UnitySendMessage(listenerGameObject, methodName, data);
    }
}
