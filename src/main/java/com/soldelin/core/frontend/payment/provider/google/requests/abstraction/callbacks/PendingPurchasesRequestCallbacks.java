/*
 * Declares the outcome of a request for pending purchases: the store Purchase list on success, or
 * an error.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks;

import com.android.billingclient.api.Purchase;
import com.soldelin.core.frontend.payment.data.PaymentError;

import java.util.List;

public interface PendingPurchasesRequestCallbacks {
    void pendingPurchaseRequestSuccess(List<Purchase> pendingPurchases);

    void pendingPurchaseRequestFailed(PaymentError error);
}
