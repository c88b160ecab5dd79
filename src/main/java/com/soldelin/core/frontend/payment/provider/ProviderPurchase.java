/*
 * Declares the purchase, consumption and pending-purchase requests of a store provider.
 */
package com.soldelin.core.frontend.payment.provider;

import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

/**
 * Buying and consuming through a store provider.
 */
public interface ProviderPurchase {
    void purchase(PaymentPurchase purchase);
    /**
     * This overload also names the product that the purchase replaces.
     */
    void purchase(PaymentPurchase purchase, PaymentProduct replacedProduct);
    void consume(PaymentPurchase purchase);
    boolean canConsumePurchase(PaymentPurchase purchase);
    void requestPendingPurchases();
}
