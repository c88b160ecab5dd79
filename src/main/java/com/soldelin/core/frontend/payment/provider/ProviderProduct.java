/*
 * Declares how a store provider requests products by id, then looks one up or counts those
 * received.
 */
package com.soldelin.core.frontend.payment.provider;

import com.soldelin.core.frontend.payment.data.PaymentProduct;

import java.util.List;

/**
 * The products of a store provider.
 */
public interface ProviderProduct {
    void requestProducts(List<String> productIds);
    PaymentProduct getProduct(String productId);
    int getReceivedProductsCount();
}
