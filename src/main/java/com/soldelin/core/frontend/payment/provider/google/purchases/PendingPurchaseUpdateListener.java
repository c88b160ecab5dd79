/*
 * Declares notices about pending store purchases: one added, a list received, or a failed purchase
 * given as a PaymentPurchase.
 */
package com.soldelin.core.frontend.payment.provider.google.purchases;

import com.android.billingclient.api.Purchase;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

import java.util.List;

public interface PendingPurchaseUpdateListener {
    void onAddPendingPurchase(Purchase purchase);

    void onReceivePendingPurchases(List<Purchase> purchases);

    void onPurchaseFailed(PaymentPurchase purchase);
}
