/*
 * Finalises one stored purchase with the billing client. execute checks the purchase and its
 * receipt, then acknowledges a subscription or consumes anything else using the receipt token.
 * Both billing responses go to one handler, which reports success with the same purchase or a
 * mapped error through the callbacks object. setCurrentConsume must be called before execute, and
 * calling execute again while the executed flag is set goes to abort instead of issuing another
 * billing call.
 */
package com.soldelin.core.frontend.payment.provider.google.requests.implementation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.provider.google.requests.BillingClientWrapper;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.AbstractGoogleRequest;
import com.soldelin.core.frontend.payment.provider.google.requests.abstraction.callbacks.ConsumeRequestCallbacks;
import com.soldelin.core.frontend.payment.provider.google.utils.ProviderGoogleUtils;

import java.util.Locale;

import lombok.EqualsAndHashCode;

/**
 * Lombok builds equality from the two instance fields, currentConsume and callbacks, so replacing
 * the purchase changes the request's hash code.
 */
@EqualsAndHashCode(callSuper = false)
public class ConsumeRequest extends AbstractGoogleRequest implements ConsumeResponseListener,
        AcknowledgePurchaseResponseListener {

    /**
     * The purchase being finalised; nothing here clears it, so the failure callback and later
     * responses still receive it.
     */
    private PaymentPurchase currentConsume;

    private final ConsumeRequestCallbacks callbacks;

    public ConsumeRequest(final BillingClientWrapper billingClientWrapper,
                          final ConsumeRequestCallbacks callbacks) {
        super(billingClientWrapper);
        this.callbacks = callbacks;
    }

    public void setCurrentConsume(final PaymentPurchase purchase) {
        currentConsume = purchase;
    }

    @Override
    public void execute() {
        if (isExecuted()) {
            abort(ErrorCodes.PaymentConsumeAlreadyInProgressError, "Consume request is already in progress");
        } else if ((currentConsume == null) || (currentConsume.providerReceipt == null)) {
            // This check fails before setExecuted, so the request stays unexecuted and can run
            // again after a valid purchase is set.
            raiseFailed(new PaymentError(
                    ErrorCodes.PaymentProviderDeveloperError,
                    "Purchase to consume is empty or does not have a receipt!")
            );
        } else {
            setExecuted();

            final String token = currentConsume.providerReceipt.token;
            // Subscriptions are acknowledged rather than consumed. Both paths pass this object as
            // the listener and end in handleConsumeResponse.
            if (currentConsume.isSubscription()) {
                acknowledgePurchase(token);
            } else {
                consumePurchase(token);
            }
        }
    }

    /*
        Acknowledge
     */
    private void acknowledgePurchase(final String purchaseToken) {
        billingClientWrapper.acknowledgePurchase(purchaseToken, this);
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        handleConsumeResponse(billingResult);
    }

    /*
        Consume
     */
    private void consumePurchase(final String purchaseToken) {
        billingClientWrapper.consumePurchase(purchaseToken, this);
    }

    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @Nullable String purchaseToken) {
        handleConsumeResponse(billingResult);
    }

    private void handleConsumeResponse(@NonNull final BillingResult billingResult) {
        // currentConsume can only be null here if setCurrentConsume(null) was called after execute
        // started the billing call.
        if (currentConsume == null) {
            logger.warning("Unexpected consume response as purchase is null.");
            raiseFailed(new PaymentError(ErrorCodes.PaymentProductInvalidError,
                    "unexpected consume response as purchase is null."));
        } else {
            final int responseCode = billingResult.getResponseCode();

            if (responseCode == BillingResponseCode.OK) {
                raiseSuccess(currentConsume);
            } else {
                // Non-OK codes are translated by ProviderGoogleUtils.getErrorCode. Locale.ENGLISH
                // keeps the formatted text unlocalised; for example, code 7 prints as "Response
                // code: 7".
                raiseFailed(new PaymentError(
                        ProviderGoogleUtils.getErrorCode(responseCode), String.format(
                        Locale.ENGLISH,
                        "Failed consume purchase: %s. %n" +
                                "Product ID: %s %n" +
                                "Response code: %d ",
                        billingResult.getDebugMessage(),
                        currentConsume.getProductIdentifier(),
                        responseCode
                ))
                );
            }
        }
    }

    private void raiseSuccess(final PaymentPurchase purchase) {
        callbacks.consumeRequestSuccess(purchase);
    }

    @Override
    protected void raiseFailed(final PaymentError paymentError) {
        // Passes the stored purchase with the error; it is null when the failure comes from the
        // empty-purchase check.
        callbacks.consumeRequestFailed(paymentError, currentConsume);
    }

    @Override
    public String getName() {
        return "ConsumeRequest";
    }
}
