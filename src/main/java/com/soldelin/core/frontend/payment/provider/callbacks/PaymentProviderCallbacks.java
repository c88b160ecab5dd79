/*
 * Declares the results a store provider reports upward, each named with a Provider prefix: success
 * and failure pairs for initialization, connection, product requests, pending-purchase requests
 * and consumption, and four purchase outcomes, which are success, failure, cancellation and
 * pending.
 */
package com.soldelin.core.frontend.payment.provider.callbacks;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PendingPurchase;

import java.util.List;

/**
 * The results a store provider reports to the payment service.
 */
public interface PaymentProviderCallbacks {
    void onProviderInitializationSuccess();
    void onProviderInitializationFailed(PaymentError error);
    void onProviderConnectSuccess();
    void onProviderConnectFailed(PaymentError error);
    void onProviderProductsRequestSuccess(List<PaymentProduct> productList);
    void onProviderProductsRequestFailed(PaymentError error);
    void onProviderProductsRequestMismatch(List<String> mismatchedProductIdsLeft);
    void onProviderPendingPurchasesRequestSuccess(List<PendingPurchase> pendingPurchaseList);
    /**
     * Reports a single pending purchase, apart from the whole list that
     * onProviderPendingPurchasesRequestSuccess carries.
     */
    void onProviderPendingPurchaseFound(PendingPurchase pendingPurchase);
    void onProviderPendingPurchasesRequestFailed(PaymentError error);
    void onProviderPurchaseSuccess(PaymentPurchase purchase);
    /**
     * Failure carries the error together with the purchase it concerns.
     */
    void onProviderPurchaseFailed(PaymentError error, PaymentPurchase purchase);
    void onProviderPurchaseCancelled(PaymentPurchase purchase);
    /**
     * Pending is its own outcome, neither success nor failure.
     */
    void onProviderPurchasePending(PaymentPurchase purchase);
    void onProviderPurchaseConsumeSuccess(PaymentPurchase purchase);
    void onProviderPurchaseConsumeFailed(PaymentError error, PaymentPurchase purchase);
}
