/*
 * Declares three outcomes of a products request: store details on success, an error on failure, or
 * the missing product strings as a case of its own.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks;

import com.android.billingclient.api.ProductDetails;
import com.soldelin.core.frontend.payment.data.PaymentError;

import java.util.List;

public interface ProductRequestCallbacks {
    void productsRequestSuccess(List<ProductDetails> productDetailsList);

    void productsRequestFailed(PaymentError error);

    void productsRequestMismatch(List<String> missingProducts);
}
