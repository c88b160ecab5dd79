package com.soldelin.core.frontend.payment.provider.google.requests;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.soldelin.core.frontend.payment.ErrorReporting;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentSession;

import java.util.ArrayList;
import java.util.List;

public class BillingClientWrapper {
    public PaymentConfig config;

    private final BillingClient billingClient;

    public BillingClientWrapper(Activity mainActivity, PurchasesUpdatedListener purchasesUpdateListener) {
        // Built on the application context, with pending purchases enabled so the library can
        // report purchases awaiting payment; every purchase update goes to
        // purchasesUpdateListener.
        this.billingClient = BillingClient.newBuilder(mainActivity.getApplicationContext()).enablePendingPurchases().setListener(purchasesUpdateListener).build();
    }

    /**
     * The connection outcome goes to the listener; the log entry records only that a connection
     * was requested.
     */
    public void startConnection(BillingClientStateListener billingClientStateListener) {
        billingClient.startConnection(billingClientStateListener);

        ErrorReporting.getCurrent().log("BillingClientWrapper.startConnection()");
    }

    public void endConnection() {
        billingClient.endConnection();

        ErrorReporting.getCurrent().log("BillingClientWrapper.endConnection()");
    }

    public int getConnectionState() {
        return billingClient.getConnectionState();
    }

    /**
     * Returns the purchases the store currently holds for one product type, either one-time items
     * or subscriptions.
     */
    public void queryPurchasesAsync(String productsTypeItemSubs, PurchasesResponseListener purchasesResponseListener) {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams
                .newBuilder()
                .setProductType(productsTypeItemSubs)
                .build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
    }

    /**
     * Sends one query for all ids and tags each with the same product type, so one-time and
     * subscription products need separate calls.
     */
    public void queryProductDetailsAsync(
            List<String> productIds,
            String productType,
            ProductDetailsResponseListener productDetailsResponseListener
    ) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        for (String productId : productIds) {
            QueryProductDetailsParams.Product p = QueryProductDetailsParams.Product
                    .newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build();

            productList.add(p);
        }

        QueryProductDetailsParams params = QueryProductDetailsParams
                .newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(
                params,
                productDetailsResponseListener
        );
    }

    /**
     * Starts the purchase screen for a single product and appends the session id to the account
     * id, so PurchaseHandler can rebuild the session from the purchase that comes back.
     */
    public BillingResult launchBillingFlow(
            Activity activity,
            ProductDetails productDetails,
            PaymentSession session
    ) {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                createProductDetailsParams(
                        productDetails
                );

        BillingFlowParams.Builder params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList);

        setObfuscatedAccountIdWithCustomData(params, session);

        return billingClient.launchBillingFlow(activity, params.build());
    }

    /**
     * Replaces the subscription identified by purchaseToken with the given product, without
     * proration. No session is passed, so the account id carries only three fields and
     * PurchaseHandler cannot recover a session from it.
     */
    public BillingResult startUpdateSubscription(
            Activity activity,
            ProductDetails productDetails,
            String purchaseToken
    ) {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                createProductDetailsParams(
                        productDetails
                );

        BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(purchaseToken)
                .setSubscriptionReplacementMode(
                        BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITHOUT_PRORATION
                )
                .build();

        BillingFlowParams.Builder params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setSubscriptionUpdateParams(subscriptionUpdateParams);

        setObfuscatedAccountIdWithCustomData(params, null);

        return billingClient.launchBillingFlow(activity, params.build());
    }

    /**
     * Writes game name, market and player id, plus the session id when there is one, as a single
     * comma-separated string, for example "g,m,p,42"; PurchaseHandler.recreateSession reads the
     * session from the fourth field.
     */
    private void setObfuscatedAccountIdWithCustomData(BillingFlowParams.Builder billingFlowParamsBuilder, PaymentSession session) {
        final StringBuilder obfuscatedAccountIdBuilder = new StringBuilder()
                .append(config.getGameName())
                .append(",")
                .append(config.getMarket())
                .append(",")
                .append(config.getPlayerId());

        if (session != null) {
            obfuscatedAccountIdBuilder.append(",").append(session.sessionId);
        }

        billingFlowParamsBuilder.setObfuscatedAccountId(obfuscatedAccountIdBuilder.toString());
    }

    /**
     * Each flow here buys exactly one product, so the list always holds a single entry.
     */
    private List<BillingFlowParams.ProductDetailsParams> createProductDetailsParams(ProductDetails productDetails) {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = getProductDetailsBuilder(
                productDetails
        );

        productDetailsParamsList.add(productDetailsParamsBuilder.build());
        return productDetailsParamsList;
    }

    private BillingFlowParams.ProductDetailsParams.Builder getProductDetailsBuilder(ProductDetails productDetails) {
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);

        // Subscription products get an empty offer token; one-time products are left without one.
        if (productDetails.getProductType().equalsIgnoreCase(BillingClient.SkuType.SUBS)) {
            productDetailsParamsBuilder.setOfferToken("");
        }

        return productDetailsParamsBuilder;
    }

    /**
     * Unlike queryPurchasesAsync, this covers past purchases of the type as well, including
     * consumed or expired ones.
     */
    public void requestPurchaseHistory(
            String skuType,
            PurchaseHistoryResponseListener purchaseHistoryResponseListener
    ) {
        QueryPurchaseHistoryParams params = QueryPurchaseHistoryParams
                .newBuilder()
                .setProductType(skuType)
                .build();

        billingClient.queryPurchaseHistoryAsync(params, purchaseHistoryResponseListener);
    }

    public BillingResult isFeatureSupported(String feature) {
        return billingClient.isFeatureSupported(feature);
    }

    /**
     * Acknowledgement is what the store requires before it stops treating an unconsumed purchase
     * as due for automatic refund.
     */
    public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    /**
     * Consuming removes a one-time product from the owned purchases so that it can be bought
     * again.
     */
    public void consumePurchase(String purchaseToken, ConsumeResponseListener consumeResponseListener) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();

        billingClient.consumeAsync(params, consumeResponseListener);
    }

    public void getBillingConfigAsync(BillingConfigResponseListener billingConfigResponseListener) {
        billingClient.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), billingConfigResponseListener);
    }

}
