/*
 * Extends the shared store diagnostics with a formatter that joins a BillingResult's response
 * name, its debug message and whether the Play Store package is enabled into one string for
 * PaymentError text.
 */
package com.soldelin.core.frontend.payment.provider.google;

import android.app.Activity;

import com.android.billingclient.api.BillingResult;
import com.soldelin.core.frontend.payment.provider.ProviderDiagnostics;

public class ProviderDiagnosticsGoogle extends ProviderDiagnostics {
    public ProviderDiagnosticsGoogle(Activity activity) {
        super(activity);
    }

    public String getErrorMessage(final BillingResult billingResult) {
        return "BillingResult: " + BillingClientUtility.getBillingResponseCodeName(billingResult.getResponseCode())
                + " Message: " + billingResult.getDebugMessage()
                + " Store package enabled: " + isStoreEnabled;
    }
}
