/*
 * Drives one purchase through the billing client, either as a fresh billing flow or as a
 * subscription replacement that first looks up the old subscription's token in purchase history.
 * Setup methods store the purchase, the product details, the activity and an optional subscription
 * to replace; execute branches on that last value. The launch result only reports an immediate
 * cancel or failure. The real outcome arrives through onPurchaseUpdated, which matches returned
 * purchases to the current one by product id and raises the success, pending, cancel or failure
 * callback. Cancel and failure clear currentPurchase, while success and pending leave it set.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.implementation;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.soldelin.core.frontend.payment.ErrorReporting;
import com.soldelin.core.frontend.payment.LocalLogger;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.ProviderReceipt;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.provider.google.BillingClientUtility;
import com.soldelin.core.frontend.payment.provider.google.requests.BillingClientWrapper;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.AbstractGoogleRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.PurchaseRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.utils.ProviderGoogleUtils;

import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * Lombok equality skips the callbacks, the activity and the product details, so it depends only on
 * currentPurchase and activeSubscription, both of which change while the request runs.
 */
@EqualsAndHashCode(callSuper = false)
public class PurchaseRequest extends AbstractGoogleRequest implements PurchaseHistoryResponseListener {
    @EqualsAndHashCode.Exclude
    private final PurchaseRequestCallbacks callbacks;

    @EqualsAndHashCode.Exclude
    private Activity mainActivity;

    @EqualsAndHashCode.Exclude
    private ProductDetails productDetails;

    /**
     * The purchase in flight. setupPurchase sets it, receipt data is written into it on success or
     * pending, and raiseFailed and raiseCancelled reset it to null.
     */
    private PaymentPurchase currentPurchase;
    /**
     * When non-null, execute replaces this subscription instead of launching a plain purchase.
     */
    private PaymentProduct activeSubscription;

    /**
     * This static field hides the inherited logger, so messages from this class are logged under
     * the name PurchaseHandler.
     */
    private static final LocalLogger logger = new LocalLogger("PurchaseHandler");
    private static final String PURCHASE_FAIL_STR = "Failed to purchase: ";

    public PurchaseRequest(final BillingClientWrapper billingClientWrapper,
                           final PurchaseRequestCallbacks callbacks) {
        super(billingClientWrapper);
        this.callbacks = callbacks;
    }

    public void setMainActivity(final Activity activity) {
        mainActivity = activity;
    }

    /**
     * replaceSubscriptionProduct may be null for a plain purchase; its value at execute time picks
     * the branch.
     */
    public void setupPurchase(final PaymentPurchase purchase,
                              final PaymentProduct replaceSubscriptionProduct) {
        currentPurchase = purchase;
        activeSubscription = replaceSubscriptionProduct;
    }

    public void setupProductDetails(final ProductDetails productDetails) {
        this.productDetails = productDetails;
    }

    @Override
    public void execute() {
        if (isExecuted()) {
            abort(ErrorCodes.PaymentPurchaseAlreadyInProgressError, "Purchase request is already in progress");
        } else if ((currentPurchase == null) || (productDetails == null)) {
            // This check fails without marking the request executed. raiseFailed also clears
            // currentPurchase, so setupPurchase must be called again before retrying.
            raiseFailed(new PaymentError(
                    ErrorCodes.PaymentConfigurationInvalidError,
                    "Purchase:" + currentPurchase + " or productDetails" + productDetails + "missing."));
        } else {
            setExecuted();
            if (activeSubscription == null) {
                purchaseInternal(currentPurchase, productDetails);
            } else {
                replaceSubscription(currentPurchase, activeSubscription);
            }
        }
    }

    private void purchaseInternal(final PaymentPurchase paymentPurchase, final ProductDetails productDetails) {
        currentPurchase = paymentPurchase;
        logger.verbose("launching billing flow...");
        // launchBillingFlow returns synchronously, and its result only tells whether the flow
        // started or was rejected or cancelled at once.
        final BillingResult result =
                billingClientWrapper.launchBillingFlow(mainActivity, productDetails, paymentPurchase.session);
        handleDirectBillingResult(result, paymentPurchase);
    }

    private void replaceSubscription(final PaymentPurchase paymentPurchase, final PaymentProduct subscription) {
        logger.verbose("searching replacing product: " + subscription.toString());

        // The checks run before any network call; a null result lets the replacement go on to the
        // history query.
        final PaymentError error = getReplaceSubscriptionError(paymentPurchase, subscription);
        if (error != null) {
            raiseFailed(error);
        } else {
            // This call is asynchronous. The answer comes back in onPurchaseHistoryResponse, which
            // reads the stored fields rather than these parameters.
            billingClientWrapper.requestPurchaseHistory(BillingClient.ProductType.SUBS, this);
        }
    }

    @Override
    public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> list) {
        // A null history list is handled the same way as a failed response.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            logger.verbose("purchase history request succeeded and found: " + list.size());
            replaceSubscriptionInternal(currentPurchase, activeSubscription, list, productDetails);
        } else {
            raiseFailed(new PaymentError(ErrorCodes.PaymentProductNotCachedError,
                    "Cannot find replacement products for the subscription (id: " +
                            activeSubscription.getProductIdentifier() +
                            ") to be replaced is not a subscription product!"));
        }
    }

    private PaymentError getReplaceSubscriptionError(final PaymentPurchase replacingSubscription,
                                                     final PaymentProduct subscription) {
        // The checks run in order: same product id, new product not a subscription, old product
        // not a subscription, then device support for subscription updates. The first one that
        // matches is returned.
        if (replacingSubscription.product.getProductIdentifier().equals(subscription.getProductIdentifier())) {
            return new PaymentError(ErrorCodes.PaymentProductInvalidError,
                    "The replacement product cannot have the same product id as from the product being purchased!");
        } else if (!replacingSubscription.isSubscription()) {
            return new PaymentError(ErrorCodes.PaymentProductInvalidError,
                    "The replacement product from the purchase is not a subscription product!");
        } else if (!subscription.isSubscription()) {
            return new PaymentError(ErrorCodes.PaymentProductInvalidError,
                    "The product (id: " + subscription.getProductIdentifier() +
                            ") to be replaced is not a subscription product!");
        } else {
            if (billingClientWrapper.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE).getResponseCode() != BillingClient.BillingResponseCode.OK) {
                return new PaymentError(ErrorCodes.PaymentProviderFeatureNotSupportedError,
                        "The feature subscriptions update is not available.");
            }
        }
        return null;
    }

    private void replaceSubscriptionInternal(
            final PaymentPurchase replacingSubscription,
            final PaymentProduct subscription,
            final List<PurchaseHistoryRecord> purchaseHistoryList,
            final ProductDetails productDetails
    ) {
        PurchaseHistoryRecord foundSub = null;
        // The first history record whose product list contains the old product id is used; its
        // purchase token tells the update flow which subscription to replace.
        for (final PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryList) {
            final List<String> products = purchaseHistoryRecord.getProducts();
            if (products.contains(subscription.getProductIdentifier())) {
                foundSub = purchaseHistoryRecord;
                break;
            }
        }

        if (foundSub == null) {
            final String message = "Subscription to be replaced not found in history. Wanted: " +
                    subscription.getProductIdentifier();
            raiseFailed(new PaymentError(ErrorCodes.PaymentProductNotCachedError, message));
        } else {
            final BillingResult result = billingClientWrapper.startUpdateSubscription(
                    mainActivity, productDetails, foundSub.getPurchaseToken());
            handleDirectBillingResult(result, replacingSubscription);
        }
    }

    private void handleDirectBillingResult(final BillingResult result, final PaymentPurchase purchase) {
        final int code = result.getResponseCode();
        logger.verbose("direct billing result: " + code);
        // When currentPurchase is null (already failed or cancelled), the launch result is
        // ignored. An OK result raises nothing here; success or pending is reported only later
        // from onPurchaseUpdated.
        if (currentPurchase != null) {
            if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                raiseCancelled(purchase);
            } else if (code != BillingClient.BillingResponseCode.OK) {
                raiseFailed(new PaymentError(ProviderGoogleUtils.getErrorCode(code),
                        PURCHASE_FAIL_STR + result.getDebugMessage()));
            }
        }
    }

    /**
     * Internal method for processing purchase update from BillingClient
     * <p>
     * The API informs of 1. failed purchase,
     * -                 2. successful purchase(s)
     * When the product or subscription is purchased in the UI
     *
     * @param billingResult result from the API
     * @param list          list of purchases
     */
    public void onPurchaseUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        // Handle the result.
        final int responseCode = billingResult.getResponseCode();
        // Non-OK results go to handleFailedPurchase. An OK result with an empty or null list
        // raises no callback and is only logged as a non-fatal event.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            handleFailedPurchase(responseCode, billingResult.getDebugMessage());
        } else {
            if (list != null && !list.isEmpty()) {
                handleValidPurchases(list);
            } else {
                ErrorReporting.getCurrent()
                        .logNonFatalEvent("OnPurchaseUpdated called without Google Purchases");
            }
        }
    }

    @Override
    protected void raiseFailed(final PaymentError paymentError) {
        // Clearing after the callback means the callback still receives the purchase, while later
        // updates find no current purchase.
        callbacks.purchaseRequestFailed(paymentError, currentPurchase);
        currentPurchase = null;
    }

    private void handleFailedPurchase(final int responseCode, final String debugMessage) {
        if (currentPurchase != null) {
            String message = BillingClientUtility.getBillingResponseCodeName(responseCode);

            // USER_CANCELED goes to the cancel callback. DEVELOPER_ERROR is given the
            // pending-purchase error code instead of a translated code and is also logged as a
            // non-fatal event.
            if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                raiseCancelled(currentPurchase);
            } else if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                raiseFailed(new PaymentError(ErrorCodes.PaymentProviderPendingPurchaseError,
                        PURCHASE_FAIL_STR + debugMessage + " Response code: " + message));
                ErrorReporting.getCurrent().logNonFatalEvent("Developer error: " + debugMessage);
            } else {
                raiseFailed(new PaymentError(ProviderGoogleUtils.getErrorCode(responseCode),
                        PURCHASE_FAIL_STR + debugMessage + " Response code: " + message));
            }
        } else {
            // A failure is raised even without a current purchase, and the callback then receives
            // a null purchase.
            raiseFailed(new PaymentError(
                    ProviderGoogleUtils.getErrorCode(responseCode),
                    "HandleFailedPurchase called with currentPurchase = null. " +
                            "Debug message: " + debugMessage
            ));
            logger.warning("onPurchasesUpdated - not ok but no current purchase " + responseCode);
        }
    }

    private void handleValidPurchases(final List<Purchase> purchaseList) {
        logger.verbose("onPurchasesUpdated - purchase found amount: " + purchaseList.size());
        final StringBuilder notFoundPurchases = new StringBuilder();
        // check each purchase; collect the product ids of those not belonging to the current purchase
        for (final Purchase purchase : purchaseList) {
            logger.verbose("onPurchasesUpdated - resolving purchase for: " + purchase.toString());
            // Check if new purchase document is for this purchase
            final boolean isCurrentTransaction = ((currentPurchase != null) &&
                    purchase.getProducts().contains(currentPurchase.getProductIdentifier()));

            if (isCurrentTransaction) {
                logger.verbose("onPurchasesUpdated - resolving the current purchase");
                // Check the purchase state
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    handlePurchasedPurchase(purchase);
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    handlePendingPurchase(purchase);
                } else {
                    logger.verbose("onPurchasesUpdated - purchase failed");
                    raiseFailed(new PaymentError(ErrorCodes.PaymentProviderItemNotOwnedError,
                            "Purchase found but in wrong state: " + purchase.getPurchaseState()));
                }
                // Returns after the first match, so later purchases in the list are neither
                // handled nor added to the mismatch text.
                return;
            } else {
                logger.verbose("onPurchasesUpdated - mismatched purchase found");
                for (final String productId : purchase.getProducts()) {
                    // Example: returned purchases for "a" and for "b","c", with current id "d",
                    // build the text "a,b,c," for the failure message.
                    notFoundPurchases.append(productId).append(",");
                }
            }
        }

        // Reached only when nothing matched. With no current purchase, the mismatched ids are
        // dropped and no callback is raised.
        if (currentPurchase != null) {
            raiseFailed(new PaymentError(ErrorCodes.PaymentProductInvalidError,
                    "The purchases being finalised (" + notFoundPurchases + ") don't match with the one started."));
        }
    }

    private void handlePurchasedPurchase(final Purchase purchase) {
        logger.verbose("onPurchasesUpdated - current purchase state: PURCHASED");
        // The receipt holds the order id, token and signature; the raw JSON is stored only for
        // completed purchases, not for pending ones.
        currentPurchase.providerReceipt = new ProviderReceipt(
                purchase.getOrderId(),
                purchase.getPurchaseToken(),
                purchase.getSignature());
        currentPurchase.providerPurchaseData = purchase.getOriginalJson();

        raiseSuccess(currentPurchase);
    }

    private void handlePendingPurchase(final Purchase purchase) {
        logger.verbose("onPurchasesUpdated - purchase is still pending");
        currentPurchase.providerReceipt = new ProviderReceipt(
                purchase.getOrderId(),
                purchase.getPurchaseToken(),
                purchase.getSignature());
        // Also passes the billing library's purchase. currentPurchase stays set, so a later update
        // in the PURCHASED state can still match it.
        raisePending(currentPurchase, purchase);
    }

    private void raiseSuccess(final PaymentPurchase purchase) {
        callbacks.purchaseRequestSuccess(purchase);
    }

    private void raiseCancelled(final PaymentPurchase purchase) {
        callbacks.purchaseRequestCancelled(purchase);
        currentPurchase = null;
    }

    private void raisePending(final PaymentPurchase purchase, final Purchase googlePurchase) {
        callbacks.purchaseRequestPending(purchase, googlePurchase);
    }

    @Override
    public String getName() {
        return "PurchaseRequest";
    }
}
