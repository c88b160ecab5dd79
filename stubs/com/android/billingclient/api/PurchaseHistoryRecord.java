// Stand-in for Google Play Billing Library 6.2.1 (not served here): the most recent purchase of a
// product, bought earlier by the Play account, from the same JSON as Purchase.
package com.android.billingclient.api;

import java.util.List;

public class PurchaseHistoryRecord {
    private final Purchase purchase;

    PurchaseHistoryRecord(Purchase purchase) {
        this.purchase = purchase;
    }

    public List<String> getProducts() {
        return purchase.getProducts();
    }

    public String getPurchaseToken() {
        return purchase.getPurchaseToken();
    }
}
