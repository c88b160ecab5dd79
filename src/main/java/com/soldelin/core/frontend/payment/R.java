package com.soldelin.core.frontend.payment;

public final class R {
    private R() {
    }
}
