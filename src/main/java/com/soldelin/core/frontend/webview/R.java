package com.soldelin.core.frontend.webview;

public final class R {
    private R() {
    }
}
