package com.soldelin.core.frontend.payment.provider.google;

import com.soldelin.core.frontend.payment.data.PaymentError;

/**
 * Receives the setup results that BillingClientStateHandler reports for the billing client.
 */
public interface BillingClientStateUpdateListener {
    void onBillingClientSetupFinished(boolean isReconnect);

    void onBillingClientSetupFailed(PaymentError error, boolean isReconnect);

    void onBillingClientDisconnected();

    void tryReconnect();
}
