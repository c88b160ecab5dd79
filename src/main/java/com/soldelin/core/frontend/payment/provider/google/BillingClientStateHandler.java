/*
 * Tracks the billing connection in its own four-value state and turns Play Billing's
 * setup-finished and disconnected callbacks into calls on a BillingClientStateUpdateListener. The
 * owner must set CONNECTING or RECONNECTING before it starts a connection, because
 * onBillingSetupFinished reads that state to decide whether the result belongs to a reconnect.
 * isConnected needs both the tracked state and the wrapped client to report connected, and it can
 * ask the listener to reconnect. The wrapper reference is swapped through setBillingClientWrapper
 * whenever the owner replaces a closed or disconnected client.
 */
package com.soldelin.core.frontend.payment.provider.google;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.soldelin.core.frontend.payment.LocalLogger;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.provider.google.requests.BillingClientWrapper;
import com.soldelin.core.frontend.payment.provider.google.utils.ProviderGoogleUtils;

public class BillingClientStateHandler implements BillingClientStateListener {
    private static final LocalLogger logger = new LocalLogger("BillingClientStateHandler");

    /**
     * Local view of the connection; RECONNECTING marks an attempt started through the listener's
     * tryReconnect, so its result is reported with the reconnect flag set.
     */
    enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        RECONNECTING,
        CONNECTED
    }

    private final BillingClientStateUpdateListener listener;

    /**
     * Not final because the owner replaces the client; it has to point at the client whose
     * startConnection received this handler, or isConnected checks a stale client.
     */
    private BillingClientWrapper billingClientWrapper;
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;

    private final ProviderDiagnosticsGoogle diagnostics;

    public BillingClientStateHandler(final BillingClientWrapper billingClientWrapper,
                                     final BillingClientStateUpdateListener mainListener,
                                     final ProviderDiagnosticsGoogle diagnostics) {
        this.billingClientWrapper = billingClientWrapper;
        this.listener = mainListener;
        this.diagnostics = diagnostics;
    }

    public boolean isConnected() {
        return isConnected(false);
    }

    /**
     * Returns true only when the tracked state is CONNECTED and the wrapped client also reports
     * CONNECTED; either mismatch counts as disconnected. With the flag set, a disconnected result
     * also calls the listener's tryReconnect, which in ProviderGoogle marks RECONNECTING and
     * starts a new connection, but this call still returns false and the caller has to check again
     * later.
     */
    public boolean isConnected(boolean tryReconnectIfDisconnected) {
        if (connectionState != ConnectionState.CONNECTED || billingClientWrapper.getConnectionState() != BillingClient.ConnectionState.CONNECTED) {
            // Consider this as disconnected.
            // If we should reconnect then trigger reconnect again
            if (tryReconnectIfDisconnected) {
                logger.verbose("isConnected - attempting to reconnect");
                listener.tryReconnect();
            }
            return false;
        }
        // Return actual wrapped connection state
        return billingClientWrapper.getConnectionState() == BillingClient.ConnectionState.CONNECTED;
    }

    /**
     * Callers set CONNECTING or RECONNECTING here before starting a connection, since
     * onBillingSetupFinished uses this value to pick the reconnect or the normal path.
     */
    public void setConnectionState(final ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Called by GoogleBillingClient after connection loss
        logger.verbose("onBillingServiceDisconnected - " + connectionState);
        // Reset before notifying, so any isConnected call made from the listener already sees the
        // loss.
        connectionState = ConnectionState.DISCONNECTED;
        this.listener.onBillingClientDisconnected();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int response = billingResult.getResponseCode();
        logger.verbose("onBillingSetupFinished - " + this.billingClientWrapper + " | response: " + response);
        // Only OK counts as success; every other response code takes a failure path.
        boolean connectionSuccessful = response == BillingClient.BillingResponseCode.OK;

        // Check if this is an internal reconnect attempt
        if (this.connectionState == ConnectionState.RECONNECTING) {
            // Reconnect attempt
            if (connectionSuccessful) {
                this.connectionState = ConnectionState.CONNECTED;
                this.listener.onBillingClientSetupFinished(true);
            } else {
                // A failed reconnect is reported with the reconnect flag true; in ProviderGoogle
                // that aborts a waiting request but sends no connect-failed callback.
                PaymentError error = new PaymentError(ProviderGoogleUtils.getErrorCode(response), "Store connect failed. Internal reconnect failed. Are you logged into the Play Store? " + this.diagnostics.getErrorMessage(billingResult));
                this.connectionState = ConnectionState.DISCONNECTED;
                this.listener.onBillingClientSetupFailed(error , true);
            }
        } else {
            // Normal connect attempt
            if (!connectionSuccessful) {
                // Any state other than RECONNECTING, whether CONNECTING, CONNECTED or
                // DISCONNECTED, is treated as a normal connect attempt and reported with the
                // reconnect flag false.
                PaymentError error = new PaymentError(ProviderGoogleUtils.getErrorCode(response), "Store connect failed. Are you logged in to the Play Store? " + this.diagnostics.getErrorMessage(billingResult));
                this.connectionState = ConnectionState.DISCONNECTED;
                this.listener.onBillingClientSetupFailed(error, false);
            } else {
                // Connection successful
                this.connectionState = ConnectionState.CONNECTED;
                this.listener.onBillingClientSetupFinished(false);
            }
        }
    }

    /**
     * Called by ProviderGoogle.connectInternal after it replaces the client, so later isConnected
     * calls query the new instance.
     */
    void setBillingClientWrapper(BillingClientWrapper billingClientWrapper) {
        this.billingClientWrapper = billingClientWrapper;
    }
}
