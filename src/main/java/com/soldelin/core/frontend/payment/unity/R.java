package com.soldelin.core.frontend.payment.unity;

public final class R {
    private R() {}
}
