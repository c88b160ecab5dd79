package com.soldelin.core.frontend.webview.unity;

public final class R {
    private R() {
    }
}
