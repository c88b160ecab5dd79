/*
 * Collects the user's purchases from the billing client in up to two asynchronous queries: in-app
 * products first, then subscriptions when setIncludeSubscriptions(true) was called. Each response
 * appends its list to an accumulator, and the response handler reads the productType field to see
 * which phase just finished, so only one query is outstanding at a time. One success callback
 * receives the combined list. A non-OK response ends the request with a mapped error, and the
 * purchases gathered so far are not delivered.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.implementation;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.provider.google.requests.BillingClientWrapper;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.AbstractGoogleRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.PendingPurchasesRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.utils.ProviderGoogleUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
public class PendingPurchasesRequest extends AbstractGoogleRequest implements PurchasesResponseListener {
    private boolean includeSubscriptions;

    /**
     * The type of the query currently outstanding. It is set just before each query and read in
     * the response to choose the next step.
     */
    private String productType;

    /**
     * Accumulates results across both phases. The success callback gets a copy, so later changes
     * here do not reach the caller's list.
     */
    private final List<Purchase> pendingPurchases = new ArrayList<>();

    private final PendingPurchasesRequestCallbacks callbacks;

    public PendingPurchasesRequest(final BillingClientWrapper billingClientWrapper,
                                   final PendingPurchasesRequestCallbacks callbacks) {
        super(billingClientWrapper);
        this.callbacks = callbacks;
    }

    public void setIncludeSubscriptions(boolean includeSubscriptions) {
        this.includeSubscriptions = includeSubscriptions;
    }

    @Override
    public void execute() {
        if (isExecuted()) {
            abort(ErrorCodes.PaymentPendingPurchaseRequestInProgressError, "Pending purchase request is already in progress");
        } else {
            setExecuted();
            // Always starts with INAPP; onQueryPurchasesResponse chains the SUBS query when it is
            // wanted.
            requestPendingPurchasesInternal(BillingClient.ProductType.INAPP);
        }
    }

    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            final String message = "Error requesting pending purchases. " + "NativeErrorCode: " + responseCode + " Native Message: " + billingResult.getDebugMessage();
            raiseFailed(new PaymentError(ProviderGoogleUtils.getErrorCode(responseCode), message));
        } else {
            logger.debug(productType + " pending purchases found: " + list.size());
            // Every returned purchase is added, whatever its purchase state.
            pendingPurchases.addAll(list);
            // Example: with includeSubscriptions true and 2 in-app and 1 subscription purchase,
            // the INAPP response adds 2 and queries SUBS, then the SUBS response adds 1 and
            // reports 3. With the flag false, success follows the first response.
            if (includeSubscriptions && productType.equals(BillingClient.ProductType.INAPP)) {
                requestPendingPurchasesInternal(BillingClient.ProductType.SUBS);
            } else {
                raiseSuccess(new ArrayList<>(pendingPurchases));
            }
        }
    }

    private void requestPendingPurchasesInternal(String productTypeToRequest) {
        productType = productTypeToRequest;
        billingClientWrapper.queryPurchasesAsync(productType, this);
    }

    private void raiseSuccess(@NonNull final List<Purchase> purchasesList) {
        callbacks.pendingPurchaseRequestSuccess(purchasesList);
    }

    @Override
    protected void raiseFailed(final PaymentError paymentError) {
        callbacks.pendingPurchaseRequestFailed(paymentError);
    }

    @Override
    public String getName() {
        return "PendingPurchaseRequest";
    }
}
