/*
 * Tracks the one purchase flow in progress and the purchases still awaiting payment, and turns
 * Play Billing Purchase objects into PendingPurchase records for the payment callbacks. A purchase
 * request is stored with setActivePurchaseRequest, receives at most one update through
 * updateActivePurchaseRequest and is then dropped. Purchases that come back pending are kept in a
 * list; when a later update shows one as PURCHASED, handlePendingPurchaseUpdate removes it and
 * reports its products. Every conversion goes through recreatePaymentPendingPurchase, which looks
 * products up in ProductsStorage and rebuilds the session from the account id sent with the
 * purchase.
 */
package com.soldelin.core.frontend.payment.provider.google.purchases;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.soldelin.core.frontend.commons.StringUtils;
import com.soldelin.core.frontend.payment.ErrorReporting;
import com.soldelin.core.frontend.payment.LocalLogger;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.data.ProviderReceipt;
import com.soldelin.core.frontend.payment.provider.callbacks.PaymentProviderCallbacks;
import com.soldelin.core.frontend.payment.provider.google.products.ProductsStorage;
import com.soldelin.core.frontend.payment.provider.google.requests.implementation.PurchaseRequest;

import java.util.ArrayList;
import java.util.List;

public class PurchaseHandler {

    /**
     * Purchase flow waiting for its result from the billing client; null when none is running.
     */
    private PurchaseRequest activePurchaseRequest;
    /**
     * Purchases reported in the pending state and not yet seen as paid; pendingPurchasesContains
     * compares them by token and time.
     */
    private final ArrayList<Purchase> pendingPurchases = new ArrayList<>();
    private final LocalLogger logger = new LocalLogger("ProviderGoogle");
    private final ProductsStorage productsStorage;
    private final PaymentProviderCallbacks callbacks;


    public PurchaseHandler(ProductsStorage productsStorage, PaymentProviderCallbacks callbacks) {
        this.productsStorage = productsStorage;
        this.callbacks = callbacks;
    }

    public void setActivePurchaseRequest(PurchaseRequest activePurchaseRequest) {
        this.activePurchaseRequest = activePurchaseRequest;
    }

    public PurchaseRequest getActivePurchaseRequest() {
        return activePurchaseRequest;
    }

    /**
     * Hands the billing result to the waiting request and then clears it, so a second update for
     * the same flow never reaches it. Returns false when no request is waiting, so the caller can
     * tell that the update had no matching flow.
     */
    public boolean updateActivePurchaseRequest(BillingResult billingResult, List<Purchase> purchases) {
        if (activePurchaseRequest != null) {
            activePurchaseRequest.onPurchaseUpdated(billingResult, purchases);
            activePurchaseRequest = null;
            return true;
        } else {
            return false;
        }
    }

    public void resetActivePurchaseRequest() {
        activePurchaseRequest = null;
    }

    public void addPendingPurchase(Purchase purchase) {
        pendingPurchases.add(purchase);
    }

    /**
     * Converts every purchase, including ones still awaiting payment; one purchase can yield
     * several entries (one per product) or none if all its products are acknowledged
     * subscriptions.
     */
    public List<PendingPurchase> getPendingPurchases(List<Purchase> activeInAppPurchases) {
        List<PendingPurchase> newPendingPurchases = new ArrayList<>();
        for (Purchase purchase : activeInAppPurchases) {
            logger.debug("pending purchase found: " + purchase.getOriginalJson());
            List<PendingPurchase> recreatedPurchases = recreatePaymentPendingPurchase(purchase);
            newPendingPurchases.addAll(recreatedPurchases);
        }
        return newPendingPurchases;
    }

    /**
     * Same as getPendingPurchases but leaves out anything in the PENDING state, so only purchases
     * past that state are rebuilt.
     */
    public List<PendingPurchase> getPurchasedPendingPurchases(List<Purchase> activeInAppPurchases) {
        List<PendingPurchase> newPendingPurchases = new ArrayList<>();
        for (Purchase purchase : activeInAppPurchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                logger.debug("skipping not yet paid purchase: " + purchase.getOriginalJson());
                continue;
            }
            logger.debug("new pending purchase found: " + purchase.getOriginalJson());
            List<PendingPurchase> recreatedPurchases = recreatePaymentPendingPurchase(purchase);
            newPendingPurchases.addAll(recreatedPurchases);
        }
        return newPendingPurchases;
    }

    /**
     * Only a PURCHASED update completes a pending purchase: it is dropped from the list and each
     * rebuilt product entry is reported through onProviderPendingPurchaseFound. Returns true only
     * when at least one entry was reported; an update that is still pending, or one whose products
     * were all skipped, returns false.
     */
    public boolean handlePendingPurchaseUpdate(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            logger.verbose("onPurchasesUpdated - pending purchase is finished and it will be processed");
            pendingPurchases.remove(purchase);
            List<PendingPurchase> purchases = new ArrayList<>(recreatePaymentPendingPurchase(purchase));
            for (PendingPurchase pendingPurchase : purchases) {
                callbacks.onProviderPendingPurchaseFound(pendingPurchase);
            }
            return !purchases.isEmpty();
        }
        return false;
    }

    /**
     * Matches on purchase token and purchase time rather than object identity, so a fresh Purchase
     * object for the same transaction is still found.
     */
    public boolean pendingPurchasesContains(Purchase purchase) {
        for (Purchase pendingPurchase : pendingPurchases) {
            if (pendingPurchase.getPurchaseToken().equals(purchase.getPurchaseToken()) &&
                    pendingPurchase.getPurchaseTime() == purchase.getPurchaseTime()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one PendingPurchase per product id in the purchase, and all of them share a single
     * receipt made of order id, token and signature.
     */
    private List<PendingPurchase> recreatePaymentPendingPurchase(Purchase purchase) {
        List<PendingPurchase> recreatedPendingPurchases = new ArrayList<>();
        ProviderReceipt purchaseReceipt = new ProviderReceipt(purchase.getOrderId(), purchase.getPurchaseToken(), purchase.getSignature());
        for (String productId : purchase.getProducts()) {
            PaymentProduct product = productsStorage.getPaymentProduct(productId);
            // Already acknowledged subscriptions need no further processing and are left out;
            // acknowledged one-time products are still returned.
            if (purchase.isAcknowledged() && product.isSubscription()) {
                logger.debug("skipping already acknowledged purchase: " + purchase.getOriginalJson());
                continue;
            }

            PendingPurchase paymentPurchase = new PendingPurchase(productId, purchaseReceipt);
            paymentPurchase.providerPurchaseData = purchase.getOriginalJson();
            paymentPurchase.session = recreateSession(purchase.getAccountIdentifiers());
            paymentPurchase.product = product;
            // Records whether payment has completed, since entries from getPendingPurchases can
            // still be unpaid.
            paymentPurchase.purchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;

            // With no order id and no session carried by the purchase, nothing links it to a flow
            // started here, so it is flagged as external.
            if (StringUtils.isEmpty(purchase.getOrderId()) && paymentPurchase.session == null) {
                paymentPurchase.isExternalPurchase = true;
            }
            recreatedPendingPurchases.add(paymentPurchase);
        }
        return recreatedPendingPurchases;
    }

    /**
     * Reads the session id from the account id that BillingClientWrapper writes when it launches a
     * flow: game name, market, player id and, for normal purchases, the session id, separated by
     * commas. Example: "g,m,p,42" splits into four parts and gives session 42 with an empty second
     * field and state "open". A subscription update sends only three parts, so the whole payload
     * is tried as the id, parsing fails and null is returned. Every failure except null
     * identifiers is reported as a non-fatal event.
     */
    private PaymentSession recreateSession(final AccountIdentifiers identifiers) {
        // AccountIdentifiers may be null
        if (identifiers == null) {
            return null;
        }
        String payload = identifiers.getObfuscatedAccountId();
        if (StringUtils.isEmpty(payload)) {
            reportRecreateSessionFailure("No payload set. This purchase may have been started " +
                    "with an MPL version older than 14.0.1 or Google dropped support for the " +
                    "obfuscatedAccountId API.");
            return null;
        }
        String[] split = payload.split(",");
        // With fewer than four parts the payload is used as is, so a bare number such as "42"
        // still parses.
        String sessionIdStr = split.length >= 4 ? split[3] : payload;
        if (StringUtils.isEmpty(sessionIdStr)) {
            reportRecreateSessionFailure("No session id found in payload: " + payload);
            return null;
        }

        try {
            return new PaymentSession(Integer.parseInt(sessionIdStr), "", "open");
        } catch (NumberFormatException e) {
            reportRecreateSessionFailure("Failed to parse session id: " + sessionIdStr + ". This " +
                    "is likely an updated subscription.");
            return null;
        }
    }

    /**
     * Reports through ErrorReporting instead of throwing, so a missing session never prevents the
     * purchase itself from being returned.
     */
    private static void reportRecreateSessionFailure(String message) {
        final String error = "Failed to recreate session from account identifiers. " + message;
        ErrorReporting.getCurrent().logNonFatalEvent(error);
    }
}
