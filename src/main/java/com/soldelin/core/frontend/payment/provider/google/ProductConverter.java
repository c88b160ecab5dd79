package com.soldelin.core.frontend.payment.provider.google;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.enums.PaymentProductType;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

/**
 * Turns the store's product details into a PaymentProduct.
 */
public final class ProductConverter {

    private ProductConverter() {
        //not called
    }

    /**
     * A one-time product takes the price of its offer, a subscription the recurring price of its
     * first base plan, which is the last pricing phase. The price in cents is the amount in the
     * currency's minor unit, e.g. 990000 micros EUR give 99.
     */
    public static PaymentProduct toPaymentProduct(ProductDetails productDetails) {
        final boolean isSubscription = productDetails.getProductType().equals(BillingClient.ProductType.SUBS);
        final String formattedPrice;
        final long priceAmountMicros;
        final String currencyCode;
        if (isSubscription) {
            List<ProductDetails.PricingPhase> phases = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
            ProductDetails.PricingPhase phase = phases.get(phases.size() - 1);
            formattedPrice = phase.getFormattedPrice();
            priceAmountMicros = phase.getPriceAmountMicros();
            currencyCode = phase.getPriceCurrencyCode();
        } else {
            ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
            formattedPrice = offer.getFormattedPrice();
            priceAmountMicros = offer.getPriceAmountMicros();
            currencyCode = offer.getPriceCurrencyCode();
        }
        final int fractionDigits = Currency.getInstance(currencyCode).getDefaultFractionDigits();
        final int priceInCents = BigDecimal.valueOf(priceAmountMicros, 6).movePointRight(fractionDigits).intValue();
        return new PaymentProduct(
                productDetails.getProductId(),
                isSubscription ? PaymentProductType.SUBSCRIPTION : PaymentProductType.CONSUMABLE,
                priceInCents,
                currencyCode,
                formattedPrice,
                productDetails.getTitle(),
                productDetails.getDescription());
    }
}
