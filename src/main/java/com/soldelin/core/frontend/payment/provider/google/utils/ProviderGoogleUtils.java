/*
 * Maps a Google Play Billing response code to the payment library's ErrorCodes so billing failures
 * are reported in one error vocabulary.
 */
package com.soldelin.core.frontend.payment.provider.google.utils;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;

public final class ProviderGoogleUtils {

    /**
     * Throws so that no instance can be made, even by reflection; the class only offers static
     * mapping.
     */
    private ProviderGoogleUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Several codes share one error. Service unavailable and disconnected both mean the store
     * can't be reached, and developer error and generic error both map to the developer error. Any
     * code not listed, OK included, becomes the unknown error.
     */
    public static ErrorCodes getErrorCode(int googleErrorResponse) {
        return switch (googleErrorResponse) {
            case BillingResponseCode.USER_CANCELED ->
                    ErrorCodes.PaymentProviderUserCancelledError;
            case BillingResponseCode.SERVICE_UNAVAILABLE,
                    BillingResponseCode.SERVICE_DISCONNECTED ->
                    ErrorCodes.PaymentStoreNotReachableError;
            case BillingResponseCode.BILLING_UNAVAILABLE ->
                    ErrorCodes.PaymentStoreUnavailableError;
            case BillingResponseCode.ITEM_UNAVAILABLE ->
                    ErrorCodes.PaymentProductUnavailableError;
            case BillingResponseCode.DEVELOPER_ERROR,
                    BillingResponseCode.ERROR ->
                    ErrorCodes.PaymentProviderDeveloperError;
            case BillingResponseCode.ITEM_ALREADY_OWNED ->
                    ErrorCodes.PaymentProviderItemAlreadyOwnedError;
            case BillingResponseCode.ITEM_NOT_OWNED ->
                    ErrorCodes.PaymentProviderItemNotOwnedError;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED ->
                    ErrorCodes.PaymentProviderFeatureNotSupportedError;
            default -> ErrorCodes.PaymentUnknownError;
        };
    }
}
