/*
 * Keeps two maps by product id, and each setter replaces one map whole, so the game-facing
 * products and the store details are refreshed independently of each other.
 */
package com.soldelin.core.frontend.payment.provider.google.products;

import com.android.billingclient.api.ProductDetails;
import com.soldelin.core.frontend.payment.data.PaymentProduct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The products of the last products request, by product id: as PaymentProduct for the game and as
 * the store's details for the billing flow.
 */
public class ProductsStorage {
    private final Map<String, PaymentProduct> paymentProducts = new HashMap<>();
    private final Map<String, ProductDetails> productDetails = new HashMap<>();

    public void setProducts(List<PaymentProduct> products) {
        // Clearing first drops products missing from the new list; if two products share an id,
        // the later one wins.
        paymentProducts.clear();
        for (PaymentProduct product : products) {
            paymentProducts.put(product.getProductIdentifier(), product);
        }
    }

    public void setProductDetails(Map<String, ProductDetails> productDetails) {
        this.productDetails.clear();
        this.productDetails.putAll(productDetails);
    }

    public PaymentProduct getPaymentProduct(String productId) {
        return paymentProducts.get(productId);
    }

    public ProductDetails getProductDetail(String productId) {
        return productDetails.get(productId);
    }

    /**
     * Counts distinct ids in the product map only, so a duplicate counts once and the details map
     * plays no part.
     */
    public int getReceivedProductsCount() {
        return paymentProducts.size();
    }
}
