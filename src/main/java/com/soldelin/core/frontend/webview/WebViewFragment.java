/*
 * Keeps a retained fragment with no view of its own. It builds a full-screen, semi-transparent
 * overlay with a WebView and an optional button, and adds it straight into the activity's content.
 * Package methods called by CoreWebView post their UI work to the activity's UI thread. Key,
 * touch, click, URL, file chooser and history decisions go to a WebViewPresenter, which calls back
 * through IWebView. Page start, finish and failure and the close event go out through
 * ICoreWebViewCallbacks, except for events of about:blank, which is loaded to blank the page on
 * close.
 */
package com.soldelin.core.frontend.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.soldelin.core.frontend.webview.data.ButtonConfig;
import com.soldelin.core.frontend.webview.data.KeyList;
import com.soldelin.core.frontend.webview.data.Viewport;
import com.soldelin.core.frontend.webview.logger.Logger;

public class WebViewFragment extends Fragment implements IWebView {
    public static final String FRAGMENT_TAG = "SoldeLin_WebViewFragment";

    /**
     * Loaded on close to drop the current page. Its start and finish events are not passed to the
     * callbacks.
     */
    private static final String BLANK_PAGE = "about:blank";
    /**
     * Used for every activity started through startActivityForResult(Intent) and matched in
     * onActivityResult, so only those results reach the presenter.
     */
    private static final int FILECHOOSER_REQUESTCODE = 133025341;

    /**
     * Created in the constructor with this fragment as its IWebView, so it exists before any view
     * does.
     */
    private IWebViewPresenter presenter;
    private RelativeLayout webLayout;
    private WebView webView;
    /**
     * The callbacks are used without a null check by the page events and by closeWebView, so
     * setCallbacks must come before a page loads or the overlay closes.
     */
    private ICoreWebViewCallbacks callbacks;
    private Button button;
    /**
     * Captured in onCreate and replaced in onAttach after recreation. Every runOnUiThread call
     * goes through it, so methods that post UI work need onCreate to have run.
     */
    private Activity activity;
    /**
     * When true, main-frame errors that arrive while the overlay is hidden are not reported.
     */
    private boolean ignoreErrorsAfterClosing;

    public WebViewFragment() {
        presenter = new WebViewPresenter(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its web view and loaded page when the activity is recreated.
        // onCreate does not run again for it, so the overlay is built once and onAttach only moves
        // it.
        setRetainInstance(true);
        activity = getActivity();
        // The build is posted to the UI thread, so webLayout and webView stay null until it runs,
        // which is why they are null-checked elsewhere.
        createWebView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // After a configuration change the retained instance is attached to the recreated
        // activity: the overlay moves into it with its page.
        if (webLayout != null) {
            activity = (Activity) context;
            ((ViewGroup) webLayout.getParent()).removeView(webLayout);
            // The layout must leave its old parent before this call, since a view with a parent
            // cannot be added again. Its previous layout params are reused.
            activity.addContentView(webLayout, webLayout.getLayoutParams());
        }
    }

    public void setCallbacks(ICoreWebViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    void setRegexToIgnoreErrors(String regex) {
        presenter.setRegexToIgnoreErrors(regex);
    }

    void setKeysToCloseWebView(KeyList keyList) {
        presenter.setKeysToCloseWebView(keyList);
    }

    public void setIgnoreErrorsAfterClosing(boolean ignore) {
        ignoreErrorsAfterClosing = ignore;
    }

    void setVisibility(final boolean visible) {
        // On the UI thread runOnUiThread runs at once; from another thread the work queues behind
        // earlier posted work, so call order is kept.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVisibilityInternal(visible);
            }
        });
    }

    @SuppressWarnings("SuspiciousNameCombination")
    void updateWebView(final String url, final Viewport viewport, final Viewport buttonViewport, final ButtonConfig buttonConfig) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The viewport sets size and offset inside the full-screen layout. For example,
                // x=10, y=20, w=300, h=400 gives a 300×400 web view with left margin 10 and top
                // margin 20.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewport.getWidth(), viewport.getHeight());
                params.leftMargin = viewport.getX();
                params.topMargin = viewport.getY();
                webView.setLayoutParams(params);
                // There are three cases. The first time a usable viewport (both sizes positive)
                // and a config arrive, getButton creates the button and it is added to the layout.
                // Later usable values restyle, move and show that same button. Anything else hides
                // an existing button. The layout gets the button only in the first case.
                if (WebViewFragment.this.button == null && webLayout != null && buttonViewport != null && buttonConfig != null &&
                        buttonViewport.getWidth() > 0 && buttonViewport.getHeight() > 0) {
                    webLayout.addView(getButton(buttonConfig), getButtonLayoutParams(buttonViewport));
                } else if (WebViewFragment.this.button != null && buttonViewport != null && buttonConfig != null &&
                        buttonViewport.getWidth() > 0 && buttonViewport.getHeight() > 0) {
                    WebViewFragment.this.button = getButton(buttonConfig);
                    WebViewFragment.this.button.setLayoutParams(getButtonLayoutParams(buttonViewport));
                    WebViewFragment.this.button.setVisibility(View.VISIBLE);
                } else if (WebViewFragment.this.button != null) {
                    WebViewFragment.this.button.setVisibility(View.GONE);
                }

                if (webView != null) {
                    webView.loadUrl(url);
                }
                // This makes onPageFinished clear the history once the new page has loaded. Until
                // then webViewCanGoBack reports false, so back cannot return to a page from an
                // earlier open call.
                presenter.setClearHistory(true);
            }
        });
    }

    @Override
    public void closeWebView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    // The page is blanked rather than just hidden, so its content stops. The blank
                    // page's own events are filtered before they reach the callbacks.
                    webView.loadUrl(BLANK_PAGE);
                }
                setVisibilityInternal(false);
                // This is also reached when the page closes its window from script, through
                // onCloseWindow.
                callbacks.onWebViewClosed();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The presenter gets the result only for the file chooser request code and only while it
        // still holds a pending callback. Any other result goes to the default handling with a
        // warning.
        if (requestCode == FILECHOOSER_REQUESTCODE && presenter.getFilePathCallback() != null) {
            presenter.onActivityResult(resultCode, intent);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
            Logger.warning("Request code does not match or FilePathCallback is null.");
        }
    }

    @Override
    public Rect getWebViewHitRect() {
        // Stays an empty rect when there is no web view. Otherwise getHitRect fills it in the
        // layout's coordinates.
        Rect rect = new Rect();
        if (webView != null) {
            webView.getHitRect(rect);
        } else {
            Logger.warning("Web view is null and cannot get the hit rect.");
        }
        return rect;
    }

    @Override
    public void startDialActivity(Uri uri) {
        // A missing dialer app is logged rather than thrown; the send-to intent below is handled
        // the same way.
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("Cannot start activity for " + uri);
        }
    }

    @Override
    public void startSendToActivity(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("Cannot start activity for " + uri);
        }
    }

    @Override
    public void webViewGoBack() {
        if (webView != null) {
            // The null check runs on the caller's thread; only goBack itself is posted to the UI
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.goBack();
                }
            });
        } else {
            Logger.warning("Web view is null and cannot go back.");
        }
    }

    @Override
    public boolean webViewCanGoBack() {
        // The flag check covers the time between updateWebView and the new page finishing. There
        // canGoBack may still be true for the old page, but this returns false.
        return webView != null && webView.canGoBack() && !presenter.shouldClearHistory();
    }

    @Override
    public void startActivityForResult(Intent intent) {
        // Every activity started for a result uses the file chooser request code, which
        // onActivityResult then checks.
        startActivityForResult(intent, FILECHOOSER_REQUESTCODE);
    }

    private void createWebView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The layout fills the content view and is clickable, so touches do not fall
                // through to views underneath. The presenter decides on each touch.
                webLayout = new RelativeLayout(activity);
                // Semi-transparent black: alpha 0x80 of 0xFF over zero colour, drawn around the
                // page area.
                webLayout.setBackgroundColor(0x80000000);
                webLayout.setClickable(true);
                webLayout.setFocusable(false);
                webLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return presenter.onLayoutTouch(event);
                    }
                });

                webView = new WebView(activity);
                configureWebView();
                setWebViewClient();
                setWebChromeClient();

                // Starts hidden; only setVisibilityInternal with true shows it.
                webLayout.setVisibility(View.GONE);

                // The web view starts filling the layout; updateWebView later replaces these
                // params with the page viewport.
                webLayout.addView(webView, new RelativeLayout.LayoutParams(new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 0)));
                activity.addContentView(webLayout, new RelativeLayout.LayoutParams(new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 0)));

                // Key events reach this listener only while the web view has focus, which
                // setVisibilityInternal requests when showing it. The presenter's return value
                // decides whether the event is consumed.
                webView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        return presenter.onWebViewKeyEvent(keyCode, event);
                    }
                });
            }
        });
    }

    private void configureWebView() {
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings webSettings = webView.getSettings();
        // With multiple windows enabled, requests for a new window reach onCreateWindow below
        // instead of loading in place.
        webSettings.setSupportMultipleWindows(true);
        // Pages are always fetched from the network, never from the web view cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
    }

    private void setWebViewClient() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The presenter sees every page start, about:blank included; the callbacks see
                // only real pages.
                presenter.onPageStarted(url);
                if (!url.equalsIgnoreCase(BLANK_PAGE)) {
                    callbacks.onPageLoadingStarted(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (presenter.shouldClearHistory()) {
                    //We need to clean history after loading the new page
                    webView.clearHistory();
                    // The flag is reset at once, so later navigation inside the new page builds
                    // history as usual.
                    presenter.setClearHistory(false);
                }
                super.onPageFinished(view, url);
                if (!url.equalsIgnoreCase(BLANK_PAGE)) {
                    callbacks.onPageLoadingFinished(url);
                }
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A failing URL that matches the configured regex is only logged.
                if (presenter.regexMatchesWith(failingUrl)) {
                    Logger.verbose(failingUrl + " url matches with " + presenter.getRegexToIgnoreErrors() +
                            " so error will be ignored.");
                    return;
                }
                if (ignoreErrorsAfterClosing && webView != null && !(webLayout.getVisibility() == View.VISIBLE)) {
                    return;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                String url = request.getUrl().toString();
                // A failed image or script of the page is no failure of the page itself.
                if (!request.isForMainFrame()) {
                    return;
                }
                // After the subresource check, a URL matching the regex is dropped with a verbose
                // log, so the callbacks never hear of it.
                if (presenter.regexMatchesWith(url)) {
                    Logger.verbose(url + " url matches with " + presenter.getRegexToIgnoreErrors() +
                            " so error will be ignored.");
                    return;
                }
                // With the flag set, errors while the overlay is hidden are dropped, for example a
                // page still failing after closeWebView or setVisibility(false).
                if (ignoreErrorsAfterClosing && (webView == null || !(webLayout.getVisibility() == View.VISIBLE))) {
                    return;
                }
                // The message has three lines: "Error:: <code>", "Description: <text>" and "Url:
                // <url>".
                callbacks.onPageLoadingFailed("Error:: " + error.getErrorCode() + "\nDescription: " +
                        error.getDescription() + "\nUrl: " + url);
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both overloads leave the decision to the presenter; returning true stops the web
                // view from loading the URL itself.
                return presenter.shouldOverrideUrlLoading(url);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return presenter.shouldOverrideUrlLoading(request);
            }
        });
    }

    private void setWebChromeClient() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView.HitTestResult result = view.getHitTestResult();
                // The link under the touch that opened the window is opened in an external app;
                // returning false means no child web view is created.
                String data = result.getExtra();
                // A link is opened only for a user gesture with a known target; script-opened
                // windows are ignored.
                if (data != null && isUserGesture) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                    try {
                        activity.startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        Logger.error("Cannot start activity for " + data);
                    }
                }

                return false;
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                // Closing from page script closes the overlay just like an explicit close.
                closeWebView();
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                presenter.openFileChooser(uploadMsg);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // If this returns true, the presenter has taken the callback and later completes
                // it from onActivityResult.
                return presenter.onShowFileChooser(filePathCallback, fileChooserParams);
            }
        });
    }

    private void setVisibilityInternal(boolean visible) {
        // It is null until the posted createWebView has run.
        if (webLayout == null) {
            Logger.warning("Web layout is null and cannot set its visibility");
        } else if (visible) {
            webLayout.setVisibility(View.VISIBLE);
            if (webView != null) {
                // Focus lets key events reach the web view's key listener.
                webView.requestFocus();
            }
        } else {
            webLayout.setVisibility(View.GONE);
        }
    }

    private Button getButton(ButtonConfig buttonConfig) {
        // One Button is created on first use and then restyled on each call, rather than
        // recreated.
        if (button == null) {
            button = new Button(activity);
        }
        button.setText(buttonConfig.getText());
        button.setTextColor(buttonConfig.getTextColor());
        button.setBackgroundColor(buttonConfig.getBackgroundColor());
        // Setting the listener replaces the previous one, so repeated calls never stack click
        // handlers.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onButtonClick();
            }
        });
        return button;
    }

    /**
     * Returns the layout params that can modify the position and size of the button.
     */
    private RelativeLayout.LayoutParams getButtonLayoutParams(Viewport buttonViewport) {
        // Uses the same margin scheme as the web view, placed in the overlay layout's coordinates.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonViewport.getWidth(), buttonViewport.getHeight());
        params.leftMargin = buttonViewport.getX();
        params.topMargin = buttonViewport.getY();
        return params;
    }
}
