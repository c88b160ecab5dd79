/*
 * Declares the results the game receives from the payment service: success and failure pairs for
 * initialization, connection, product requests and consumption, and the purchase outcomes. It also
 * inherits the pending-purchase callbacks of PaymentPendingPurchaseCallbacks.
 */
package com.soldelin.core.frontend.payment.callbacks;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

import java.util.List;

/**
 * The results the payment service reports to the game.
 */
public interface PaymentCallbacks extends PaymentPendingPurchaseCallbacks {
    void onInitializationSuccess();
    void onInitializationFailed(PaymentError error);
    void onConnectSuccess();
    void onConnectFailed(PaymentError error);
    void onProductsRequestSuccess(List<PaymentProduct> products);
    void onProductsRequestFailed(PaymentError error);
    void onProductsRequestMismatch(List<String> identifiers);
    void onPurchaseSubmittedToWallet(PaymentPurchase purchase);
    void onPurchaseCancelled(PaymentPurchase purchase);
    /**
     * Takes the error together with the purchase it concerns, so the game can tell which purchase
     * failed.
     */
    void onPurchaseFailed(PaymentError error, PaymentPurchase purchase);
    void onConsumeSuccess(PaymentPurchase purchase);
    void onConsumeFailed(PaymentError error, PaymentPurchase purchase);
}
