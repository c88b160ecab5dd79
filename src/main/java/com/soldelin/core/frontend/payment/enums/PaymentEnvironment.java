package com.soldelin.core.frontend.payment.enums;

/**
 * The payment server to talk to; the game sends it as an int (0, 1, 2).
 */
public enum PaymentEnvironment {
    NONE,
    STAGING,
    PRODUCTION
}
