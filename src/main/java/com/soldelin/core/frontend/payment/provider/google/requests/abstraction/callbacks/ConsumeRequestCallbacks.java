/*
 * Declares the two outcomes of a consume request; failure also hands back the purchase, so the
 * caller knows which one failed.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

public interface ConsumeRequestCallbacks {
    void consumeRequestSuccess(PaymentPurchase paymentPurchase);

    void consumeRequestFailed(PaymentError error, PaymentPurchase paymentPurchase);
}
