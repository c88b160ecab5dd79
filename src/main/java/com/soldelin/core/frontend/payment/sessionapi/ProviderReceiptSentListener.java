package com.soldelin.core.frontend.payment.sessionapi;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

/**
 * The result of sending the store's receipt of a purchase.
 */
public interface ProviderReceiptSentListener {
    void onProviderReceiptSentSuccess(PaymentPurchase purchase);
    void onProviderReceiptSentFailure(PaymentPurchase purchase, PaymentError error);
}
