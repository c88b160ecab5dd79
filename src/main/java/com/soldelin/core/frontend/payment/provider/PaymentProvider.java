package com.soldelin.core.frontend.payment.provider;

import android.app.Activity;

import com.soldelin.core.frontend.payment.LocaKey;
import com.soldelin.core.frontend.payment.LocalLogger;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.StatusMessage;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.provider.callbacks.PaymentProviderCallbacks;
import com.soldelin.core.frontend.payment.sessionapi.data.ReceiptPayload;

import org.json.JSONException;

/**
 * The basic interface between payment and the different platforms/stores.
 * Each platform/store must provide an implementation of this class and use the exposed methods in order to work with this library in the payment process.
 */
public abstract class PaymentProvider implements
        ProviderConnection,
        ProviderProduct,
        ProviderPurchase,
        ProviderSubscriptions {

    /**
     * getClass() gives the concrete subclass, so log tags name the store implementation rather
     * than PaymentProvider.
     */
    protected final LocalLogger logger = new LocalLogger(this.getClass().getSimpleName());
    public PaymentConfig config;
    protected PaymentProviderCallbacks callbacks;
    protected Activity mainActivity;
    protected ProviderDiagnostics diagnostics;

    /**
     * This is called right after the creation of a new instance of the {@link PaymentProvider} class and represents the constructor.
     *
     * @param activity  The activity which will be used for all the upcoming interactions with the provider's system.
     *                  Please respect activity lifecycle states.
     * @param callbacks The responses with the results of requests will be sent back to the callback.
     */
    @Override
    public final void initialize(Activity activity, PaymentProviderCallbacks callbacks) {
        // This method is final; subclasses hook in through onInitialization and createDiagnostics.
        // The activity is not null-checked, but diagnostics dereference it.
        logger.debug("initialize");

        // With null callbacks nothing is stored, diagnostics are not created and no callback
        // fires.
        if (callbacks == null) {
            logger.error("initialize - callback not provided!");
            return;
        }

        this.callbacks = callbacks;
        // mainActivity must be set before createDiagnostics, which passes it to
        // ProviderDiagnostics.
        this.mainActivity = activity;

        diagnostics = createDiagnostics();
        boolean result = diagnostics.verifyStoreInstallation(getStorePackageName());

        // This runs whether or not the store was found, and before either callback. A subclass can
        // already use diagnostics here.
        onInitialization();

        if (result) {
            callbacks.onProviderInitializationSuccess();
        } else {
            // A missing store package is reported as PaymentStoreUnavailableError (23).
            StatusMessage storeNotInstalledMessage = new StatusMessage(
                ErrorCodes.PaymentStoreUnavailableError.getValue(),
                LocaKey.Google_StoreInitializationFailed_StoreNotInstalled,
                "Failed to initialize payment provider because store package '" + getStorePackageName() + "' was not found."
            );

            callbacks.onProviderInitializationFailed(
                new PaymentError(ErrorCodes.PaymentStoreUnavailableError, storeNotInstalledMessage)
            );
        }
    }

    protected ProviderDiagnostics createDiagnostics() {
        return new ProviderDiagnostics(mainActivity);
    }

    /**
     * Implement any initialization necessary here.
     */
    protected void onInitialization() {
    }

    /**
     * This is the unique name of the provider:p.e. google
     *
     * @return The unique name of the provider
     */
    public abstract String getProviderName();

    /**
     * This method must return the store country code.
     *
     * @return The store country code
     */
    public abstract String getStoreCountryCode();

    /**
     * This method must return the store package name.
     *
     * @return The store package name
     */
    protected abstract String getStorePackageName();

    /**
     * Override to invalidate the callbacks for any pending checkout activity.
     */
    public void abandonActiveRequests() {
    }

    /**
     * This builds the receipt which will be validated later via wallet.
     *
     * @param purchasedItem The purchased item
     * @param config        The PaymentConfig
     * @return The validation receipt
     * @throws JSONException When an error occurs while creating a serialized JSON
     */
    public abstract ReceiptPayload createReceiptPayload(PaymentPurchase purchasedItem, PaymentConfig config) throws JSONException;

}
