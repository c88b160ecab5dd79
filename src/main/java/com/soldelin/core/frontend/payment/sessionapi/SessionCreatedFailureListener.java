package com.soldelin.core.frontend.payment.sessionapi;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

/**
 * Called when the session of a purchase could not be created.
 */
public interface SessionCreatedFailureListener {
    void onSessionCreatedFailure(PaymentError error, PaymentPurchase purchase);
}
