package com.soldelin.core.frontend.payment.provider.google;

import com.android.billingclient.api.BillingResult;
import com.soldelin.core.frontend.payment.provider.ProviderDiagnostics;

public class ProviderDiagnosticsGoogle extends ProviderDiagnostics {
    /**
     * Adds whether the store package is enabled, because a disabled store is one known reason that
     * setup fails.
     */
    public String getErrorMessage(final BillingResult billingResult) {
        return "BillingResult: " + BillingClientUtility.getBillingResponseCodeName(billingResult.getResponseCode())
                + " Message: " + billingResult.getDebugMessage()
                + " Store package enabled: " + isStoreEnabled;
    }
}
