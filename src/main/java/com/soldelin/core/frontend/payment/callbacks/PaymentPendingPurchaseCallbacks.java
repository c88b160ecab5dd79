/*
 * Receives the results of a pending-purchase request: a success list or a PaymentError, single
 * pending purchases, purchases found externally, and a signal when continuing pending purchases
 * has finished.
 */
package com.soldelin.core.frontend.payment.callbacks;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

import java.util.List;

@SuppressWarnings("unused")
public interface PaymentPendingPurchaseCallbacks {
    void onPendingPurchasesRequestSuccess(List<PaymentPurchase> purchases);
    void onPendingPurchasesRequestFailed(PaymentError error);
    void onPurchasePending(PaymentPurchase purchase);
    void onExternalPurchasesFound(List<PaymentPurchase> externalPurchases);
    void onContinuePendingPurchasesFinished();
}
