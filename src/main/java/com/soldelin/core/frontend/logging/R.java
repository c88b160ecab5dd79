package com.soldelin.core.frontend.logging;

public final class R {
    private R() {
    }
}
