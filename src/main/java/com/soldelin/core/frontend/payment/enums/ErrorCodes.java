/*
 * Lists the payment error kinds as enum constants, each carrying an explicit integer code that is
 * set in its constructor and read back through getValue. The codes are grouped in bands: 0 and 10
 * are general, 20s store connection, 30s products and purchases, 40s wallet sessions, 50s product
 * requests, 60 JSON, 70 pending purchases, 80 consume, 100 and above provider results, and 131 the
 * single Amazon case.
 */
package com.soldelin.core.frontend.payment.enums;

import com.soldelin.core.frontend.payment.json.EnumGsonTypeAdapter;

/**
 * All errors which can possible occur
 */
public enum ErrorCodes implements EnumGsonTypeAdapter {
    PaymentUnknownError(0),
    PaymentConfigurationInvalidError(10),

    PaymentStoreNotReachableError(20),
    PaymentStoreAlreadyConnectedError(21),
    PaymentStoreNotConnectedError(22),
    PaymentStoreUnavailableError(23),
    PaymentStoreConnectionRequestInProgressError(24),
    PaymentStoreAccountNotFoundError(25),

    PaymentProductNotCachedError(30),
    PaymentProductUnavailableError(31),
    PaymentProductInvalidError(32),
    PaymentPurchaseAlreadyInProgressError(33),
    PaymentExternalPurchaseOfferInvalidError(34),

    PaymentWalletCreateSessionError(40),
    PaymentWalletReceiptValidationError(41),
    PaymentWalletUpdateSessionError(42),
    PaymentWalletGetSessionError(43),

    PaymentProductRequestError(50),
    PaymentProductRequestInProgressError(51),

    PaymentJsonSerializationError(60),

    PaymentPendingPurchaseRequestInProgressError(70),

    PaymentConsumeAlreadyInProgressError(80),

    PaymentProviderActivityError(100),
    PaymentProviderDeveloperError(110),
    PaymentProviderApiNotSupportedError(111),
    PaymentProviderFeatureNotSupportedError(112),
    PaymentProviderUserCancelledError(113),
    PaymentProviderRequestInProgressError(114),
    PaymentProviderItemAlreadyOwnedError(120),
    PaymentProviderItemNotOwnedError(121),
    PaymentProviderPendingPurchaseError(122),
    PaymentProviderNetworkError(123),

    PaymentAmazonPurchaseFailedOrUserCancelledError(131);

    /**
     * Holds the explicit code rather than the ordinal, so inserting or reordering constants leaves
     * every reported code unchanged.
     */
    private int value;

    ErrorCodes(int value) {
        setValue(value);
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public void setValue(int value) {
        this.value = value;
    }

}
