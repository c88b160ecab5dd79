/*
 * Declares two separate updates after a products request: the converted PaymentProduct list, and
 * the store's details keyed by string.
 */
package com.soldelin.core.frontend.payment.provider.google.requests;

import com.android.billingclient.api.ProductDetails;
import com.soldelin.core.frontend.payment.data.PaymentProduct;

import java.util.ArrayList;
import java.util.Map;

public interface ProductUpdateListener {
    void onProductListUpdate(ArrayList<PaymentProduct> products);

    void onProductDetailsUpdate(Map<String, ProductDetails> productDetails);
}
