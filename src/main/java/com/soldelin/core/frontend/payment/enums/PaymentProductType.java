package com.soldelin.core.frontend.payment.enums;

/**
 * Whether a product is bought once and consumed or subscribed to.
 */
public enum PaymentProductType {
    CONSUMABLE,
    SUBSCRIPTION
}
