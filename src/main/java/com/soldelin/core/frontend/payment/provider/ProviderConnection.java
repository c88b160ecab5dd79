/*
 * Declares a store provider's lifecycle: initialize with an activity and result callbacks, then
 * connect, disconnect and ask whether it is connected.
 */
package com.soldelin.core.frontend.payment.provider;

import android.app.Activity;

import com.soldelin.core.frontend.payment.provider.callbacks.PaymentProviderCallbacks;

/**
 * Setting up and connecting a store provider.
 */
public interface ProviderConnection {
    void initialize(Activity activity, PaymentProviderCallbacks callbacks);
    void connect();
    void disconnect();
    boolean isConnected();
}
