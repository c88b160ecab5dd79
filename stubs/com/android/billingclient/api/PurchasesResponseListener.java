// Stand-in for Google Play Billing Library 6.2.1 (not served here): see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
