// Stand-in for Google Play Billing Library 6.2.1 (not served here): a purchase the Play account
// owns, as the store's JSON (order id, package, product ids, time, state, token, the flow's
// account id, acknowledged) with the store's signature of it.
package com.android.billingclient.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    /** The store's record; BillingClient changes it when the purchase is acknowledged. */
    final JsonObject json;
    private final String signature;

    public Purchase(String jsonPurchaseInfo, String signature) {
        this.json = JsonParser.parseString(jsonPurchaseInfo).getAsJsonObject();
        this.signature = signature;
    }

    public String getOriginalJson() {
        return json.toString();
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return json.has("orderId") ? json.get("orderId").getAsString() : null;
    }

    public String getPurchaseToken() {
        return json.get("purchaseToken").getAsString();
    }

    public long getPurchaseTime() {
        return json.get("purchaseTime").getAsLong();
    }

    public int getPurchaseState() {
        return json.get("purchaseState").getAsInt();
    }

    public boolean isAcknowledged() {
        return json.has("acknowledged") && json.get("acknowledged").getAsBoolean();
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        for (JsonElement product : json.getAsJsonArray("productIds")) {
            products.add(product.getAsString());
        }
        return products;
    }

    /** Null when the billing flow was given no account id. */
    public AccountIdentifiers getAccountIdentifiers() {
        return json.has("obfuscatedAccountId") ? new AccountIdentifiers(json.get("obfuscatedAccountId").getAsString()) : null;
    }

    @Override
    public String toString() {
        return "Play Store purchase " + json;
    }
}
