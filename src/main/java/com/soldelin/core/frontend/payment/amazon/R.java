package com.soldelin.core.frontend.payment.amazon;

public final class R {
    private R() {
    }
}
