// Stand-in for Google Play Billing Library 6.2.1 (not served here; billing is not rebuilt): the
// client of the device's Play Store. The store's catalog is the JSON file named by the "catalog"
// system property, an array of {productId, type ("inapp"/"subs"), price, currency, title,
// description}, as a console setup would hold it. The Play account's purchases are kept in memory
// for the whole device. A billing flow is never paid: it reports a PENDING purchase, so consume and
// acknowledge answer ITEM_NOT_OWNED. Answers come through the listeners on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface SkuType {
        String SUBS = "subs";
    }

    /** The Play account's purchases that are not consumed, shared by every client on the device. */
    private static final List<Purchase> purchases = new ArrayList<>();
    /** The latest purchase of each subscription the Play account bought. */
    private static final List<Purchase> history = new ArrayList<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without checks, and enablePendingPurchases records nothing; the library's build()
         * throws IllegalArgumentException when no listener is set or pending purchases were not
         * enabled.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connectionState = ConnectionState.CONNECTING;
        // Always reports OK on the next main-loop turn without reaching any service, and
        // onBillingServiceDisconnected is never called; the library binds to the Play Store's
        // billing service and reports setup failures and lost connections.
        main.post(() -> {
            if (connectionState == ConnectionState.CONNECTING) {
                connectionState = ConnectionState.CONNECTED;
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Answers OK for any feature name once connected; the library's answer depends on what the
     * device's Play Store supports.
     */
    public BillingResult isFeatureSupported(String feature) {
        if (connectionState != ConnectionState.CONNECTED) {
            return disconnected();
        }
        return result(BillingResponseCode.OK, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        if (connectionState != ConnectionState.CONNECTED) {
            main.post(() -> detailsListener.onProductDetailsResponse(disconnected(), Collections.emptyList()));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            JsonObject entry = catalogEntry(product.productId);
            if (entry != null && entry.get("type").getAsString().equals(product.productType)) {
                found.add(new ProductDetails(entry, context.getResources().getConfiguration().getLocales().get(0)));
            }
        }
        main.post(() -> detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    /** The flow's answer; the purchase, PENDING, comes through the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (connectionState != ConnectionState.CONNECTED) {
            return disconnected();
        }
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        String productId = details.getProductId();
        Random random = new Random();
        JsonObject json = new JsonObject();
        json.addProperty("orderId", "GPA." + (1000 + random.nextInt(9000)) + "-" + (1000 + random.nextInt(9000)));
        json.addProperty("packageName", context.getPackageName());
        JsonArray productIds = new JsonArray();
        productIds.add(productId);
        json.add("productIds", productIds);
        json.addProperty("purchaseTime", System.currentTimeMillis());
        json.addProperty("purchaseState", Purchase.PurchaseState.PENDING);
        json.addProperty("purchaseToken", UUID.randomUUID().toString());
        if (params.obfuscatedAccountId != null) {
            json.addProperty("obfuscatedAccountId", params.obfuscatedAccountId);
        }
        json.addProperty("acknowledged", false);
        // Nothing verifies the store's signature: a name-based UUID of the JSON, made without a key.
        Purchase purchase = new Purchase(json.toString(), UUID.nameUUIDFromBytes(json.toString().getBytes(StandardCharsets.UTF_8)).toString());
        synchronized (purchases) {
            for (Purchase owned : purchases) {
                if (owned.getProducts().contains(productId)) {
                    return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned: " + productId);
                }
            }
            if (params.subscriptionUpdateParams != null) {
                purchases.remove(find(params.subscriptionUpdateParams.oldPurchaseToken));
            }
            purchases.add(purchase);
            if (details.getProductType().equals(ProductType.SUBS)) {
                history.removeIf(older -> older.getProducts().contains(productId));
                history.add(purchase);
            }
        }
        main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        if (connectionState != ConnectionState.CONNECTED) {
            main.post(() -> purchasesListener.onQueryPurchasesResponse(disconnected(), Collections.emptyList()));
            return;
        }
        List<Purchase> found = ofType(purchases, params.productType);
        main.post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener historyListener) {
        if (connectionState != ConnectionState.CONNECTED) {
            main.post(() -> historyListener.onPurchaseHistoryResponse(disconnected(), null));
            return;
        }
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : ofType(history, params.productType)) {
            records.add(new PurchaseHistoryRecord(purchase));
        }
        main.post(() -> historyListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), records));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        BillingResult result;
        synchronized (purchases) {
            result = checkOwned(params.purchaseToken);
            if (result.getResponseCode() == BillingResponseCode.OK) {
                purchases.remove(find(params.purchaseToken));
            }
        }
        main.post(() -> consumeListener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener acknowledgeListener) {
        BillingResult result;
        synchronized (purchases) {
            result = checkOwned(params.purchaseToken);
            if (result.getResponseCode() == BillingResponseCode.OK) {
                find(params.purchaseToken).json.addProperty("acknowledged", true);
            }
        }
        main.post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(result));
    }

    /** The Play account's country, which is the device's region here. */
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener configListener) {
        if (connectionState != ConnectionState.CONNECTED) {
            main.post(() -> configListener.onBillingConfigResponse(disconnected(), null));
            return;
        }
        String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        main.post(() -> configListener.onBillingConfigResponse(result(BillingResponseCode.OK, ""), new BillingConfig(country)));
    }

    /** Only a paid (PURCHASED) purchase the account owns can be consumed or acknowledged. */
    private BillingResult checkOwned(String purchaseToken) {
        if (connectionState != ConnectionState.CONNECTED) {
            return disconnected();
        }
        Purchase purchase = find(purchaseToken);
        if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user");
        }
        return result(BillingResponseCode.OK, "");
    }

    private static Purchase find(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static List<Purchase> ofType(List<Purchase> list, String productType) {
        List<Purchase> found = new ArrayList<>();
        synchronized (purchases) {
            for (Purchase purchase : list) {
                JsonObject entry = catalogEntry(purchase.getProducts().get(0));
                if (entry != null && entry.get("type").getAsString().equals(productType)) {
                    found.add(purchase);
                }
            }
        }
        return found;
    }

    /** The catalog's entry for the product, or null when the store has no such product. */
    private static JsonObject catalogEntry(String productId) {
        String file = System.getProperty("catalog");
        if (file == null) {
            return null;
        }
        try {
            for (JsonElement entry : JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonArray()) {
                if (entry.getAsJsonObject().get("productId").getAsString().equals(productId)) {
                    return entry.getAsJsonObject();
                }
            }
            return null;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the store's catalog " + file, e);
        }
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "The client is not connected to the Play Store");
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }
}
