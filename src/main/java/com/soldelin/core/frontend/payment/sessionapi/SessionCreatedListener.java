package com.soldelin.core.frontend.payment.sessionapi;

import com.soldelin.core.frontend.payment.data.PaymentPurchase;

/**
 * Called once the session of a purchase was created; the session is stored on the purchase.
 */
public interface SessionCreatedListener {
    void onSessionCreatedSuccess(PaymentPurchase purchase);
}
