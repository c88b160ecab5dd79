/*
 * Declares the four outcomes of a purchase request, each carrying the PaymentPurchase it concerns;
 * only pending also passes the store Purchase, and only failure passes an error.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks;

import com.android.billingclient.api.Purchase;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

public interface PurchaseRequestCallbacks {
    void purchaseRequestSuccess(PaymentPurchase paymentPurchase);

    void purchaseRequestCancelled(PaymentPurchase paymentPurchase);

    void purchaseRequestFailed(PaymentError error, PaymentPurchase paymentPurchase);

    void purchaseRequestPending(PaymentPurchase paymentPurchase, Purchase pendingPurchase);
}
