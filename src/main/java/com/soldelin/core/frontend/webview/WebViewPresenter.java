/*
 * Turns web view input and navigation events into actions on an IWebView: short taps outside the
 * view, the back key and the close button close or step back, page starts are checked against
 * closing keywords, and mailto and tel links go to other apps. File choosing is split over two
 * calls that share filePathCallback. onShowFileChooser stores the page's callback and starts the
 * picker, and onActivityResult delivers the picked files to it and clears it. A result arriving
 * with no stored callback is dropped. The ignore-errors regex is only stored here and tested on
 * request through regexMatchesWith.
 */
package com.soldelin.core.frontend.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;

import com.soldelin.core.frontend.webview.data.KeyList;
import com.soldelin.core.frontend.webview.logger.Logger;
import com.soldelin.core.frontend.webview.utility.CoreWebViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WebViewPresenter implements IWebViewPresenter {
    /**
     * MotionEvent event times are in milliseconds, so a press shorter than 90 ms between down and
     * up counts as a tap.
     */
    private static final float CLICK_TIME = 90;
    private static final String MAILTO_KEY = "mailto:";
    private static final String DIAL_KEY = "tel:";

    private final IWebView view;
    /**
     * Only stored here; the view reads it back through shouldClearHistory.
     */
    private boolean clearHistory = false;
    /**
     * Starts empty, so onPageStarted closes nothing until setKeysToCloseWebView has run.
     */
    private List<String> keysToCloseWebView = new ArrayList<>();
    private ValueCallback<Uri> uploadMessage;
    /**
     * Holds the page's callback between starting the chooser and its result; it is cleared after
     * each result or failed start, so it receives at most one value.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private String regexToIgnoreErrors;

    WebViewPresenter(IWebView view) {
        this.view = view;
    }

    @Override
    public void setClearHistory(boolean clearHistory) {
        this.clearHistory = clearHistory;
    }

    @Override
    public boolean shouldClearHistory() {
        return clearHistory;
    }

    @Override
    public ValueCallback<Uri[]> getFilePathCallback() {
        return filePathCallback;
    }

    @Override
    public void setKeysToCloseWebView(KeyList keyList) {
        // The KeyList's own list is kept by reference and used as it is.
        keysToCloseWebView = keyList.getKeys();
    }

    /**
     * Set by successive down and up events; only their difference is used.
     */
    private long clickStart, clickEnd;

    @Override
    public boolean onLayoutTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            clickStart = event.getEventTime();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            clickEnd = event.getEventTime();

            // A short tap outside the web view closes it
            if (clickEnd - clickStart < CLICK_TIME) {
                if (!view.getWebViewHitRect().contains((int) event.getX(), (int) event.getY())) {
                    view.closeWebView();
                }
            }
        }
        // Never consumes the touch, so the layout's other touch handling still runs.
        return false;
    }

    @Override
    public void onButtonClick() {
        view.closeWebView();
    }

    @Override
    public boolean onWebViewKeyEvent(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (view.webViewCanGoBack()) {
                    view.webViewGoBack();
                } else {
                    view.closeWebView();
                }
            }
        }
        // Consumes back alone, its ACTION_DOWN too, so back never reaches the activity; other keys
        // go on to the page and the activity.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    public void onPageStarted(String newUrl) {
        for (int index = 0; index < keysToCloseWebView.size(); index++) {
            String keyToCheck = keysToCloseWebView.get(index);

            if (newUrl.toLowerCase().contains(keyToCheck)) {
                view.closeWebView();
                Logger.verbose("Url contains " + keyToCheck + " keyword so web view will be closed automatically.");
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int resultCode, Intent data) {
        // The page is still given null, which ends its pending chooser request, before the
        // callback is dropped.
        if (data == null) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            Logger.warning("Data is null for onActivityResult");
            filePathCallback = null;
            return;
        }
        if (filePathCallback != null) {
            // parseResult yields the picked URIs, or null when resultCode is not RESULT_OK.
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        }
        filePathCallback = null;
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        uploadMessage = uploadMsg;
        // Asks for any openable content of any type, wrapped in a system chooser.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        Intent fileChooserIntent = Intent.createChooser(intent, "File Chooser");
        view.startActivityForResult(fileChooserIntent);
    }

    @Override
    public boolean onShowFileChooser(ValueCallback<Uri[]> uploadMsg, WebChromeClient.FileChooserParams fileChooserParams) {
        // Stored before the activity starts so onActivityResult can find it.
        filePathCallback = uploadMsg;
        Intent intent = fileChooserParams.createIntent();
        CoreWebViewUtils.printBundleKeys(intent.getExtras());
        try {
            view.startActivityForResult(intent);
        } catch (ActivityNotFoundException e) {
            // Returning false tells the WebView no chooser was shown, so the page's callback is
            // not kept.
            filePathCallback = null;
            Logger.error("Cannot start activity for file chooser.");
            return false;
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // Both overloads reduce the URL to a Uri and share proceedUrl.
        Uri uri = Uri.parse(url);
        return proceedUrl(uri);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebResourceRequest request) {
        Uri uri = request.getUrl();
        return proceedUrl(uri);
    }

    @Override
    public String getRegexToIgnoreErrors() {
        return regexToIgnoreErrors;
    }

    @Override
    public void setRegexToIgnoreErrors(String regexToIgnoreErrors) {
        this.regexToIgnoreErrors = regexToIgnoreErrors;
    }

    @Override
    public boolean regexMatchesWith(String url) {
        if (regexToIgnoreErrors == null) {
            return false;
        }

        // The pattern is compiled on every call; an invalid regex throws PatternSyntaxException
        // here.
        Pattern pattern = Pattern.compile(regexToIgnoreErrors);
        Matcher matcher = pattern.matcher(url);
        // matches() needs the whole url to match, not just part of it.
        return matcher.matches();
    }

    /**
     * Returning true stops the WebView from loading the URL because another app handles it. The
     * prefix test is case-sensitive, so "mailto:a@b" opens the send activity while "MAILTO:a@b"
     * returns false and loads in the web view.
     */
    private boolean proceedUrl(Uri uri) {
        if (uri.toString().startsWith(MAILTO_KEY)) {
            view.startSendToActivity(uri);
            return true;
        } else if (uri.toString().startsWith(DIAL_KEY)) {
            view.startDialActivity(uri);
            return true;
        } else {
            return false;
        }
    }
}
