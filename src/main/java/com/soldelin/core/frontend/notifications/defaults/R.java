package com.soldelin.core.frontend.notifications.defaults;

public final class R {
    private R() { }
}
