// Stand-in for Google Play Billing Library 6.2.1 (not served here): a product of the store's
// catalog (an entry of the catalog file: productId, type, price, currency, title, description),
// its price formatted for the device's locale. A one-time product has one offer; a subscription
// has one base plan with one pricing phase.
package com.android.billingclient.api;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class ProductDetails {
    private final JsonObject entry;
    private final OneTimePurchaseOfferDetails price;

    ProductDetails(JsonObject entry, Locale locale) {
        this.entry = entry;
        BigDecimal amount = new BigDecimal(entry.get("price").getAsString());
        Currency currency = Currency.getInstance(entry.get("currency").getAsString());
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        format.setCurrency(currency);
        this.price = new OneTimePurchaseOfferDetails(format.format(amount), amount.movePointRight(6).longValueExact(), currency.getCurrencyCode());
    }

    public String getProductId() {
        return entry.get("productId").getAsString();
    }

    public String getProductType() {
        return entry.get("type").getAsString();
    }

    public String getTitle() {
        return entry.get("title").getAsString();
    }

    public String getDescription() {
        return entry.get("description").getAsString();
    }

    /** Null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return getProductType().equals(BillingClient.ProductType.INAPP) ? price : null;
    }

    /** Null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return getProductType().equals(BillingClient.ProductType.SUBS) ? Collections.singletonList(new SubscriptionOfferDetails(price)) : null;
    }

    public static class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    /**
     * Carries only pricing phases; the library's offer details also give the offer token and base
     * plan id a subscription purchase needs.
     */
    public static class SubscriptionOfferDetails {
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(OneTimePurchaseOfferDetails price) {
            this.pricingPhases = new PricingPhases(new PricingPhase(price));
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(PricingPhase phase) {
            this.pricingPhaseList = Collections.singletonList(phase);
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    /**
     * Gives only the price; the library's phase also reports the billing period, recurrence mode
     * and cycle count.
     */
    public static class PricingPhase {
        private final OneTimePurchaseOfferDetails price;

        PricingPhase(OneTimePurchaseOfferDetails price) {
            this.price = price;
        }

        public String getFormattedPrice() {
            return price.getFormattedPrice();
        }

        public long getPriceAmountMicros() {
            return price.getPriceAmountMicros();
        }

        public String getPriceCurrencyCode() {
            return price.getPriceCurrencyCode();
        }
    }
}
