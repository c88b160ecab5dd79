/*
 * Holds a purchasable product's identity, type, price and display texts, filled either directly or
 * from a session lookup response. The response constructor maps the subscription flag to a product
 * type and turns the price, given in minor currency units, into a locale-formatted string through
 * getLocalizedPrice; the type checks just compare against the enum.
 */
package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.enums.PaymentProductType;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionGetResponse;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import lombok.Data;

@Data
public final class PaymentProduct {
    private final String productIdentifier;
    /**
     * Subscription or consumable product
     */
    private final PaymentProductType paymentProductType;
    /**
     * Price in cents
     */
    private final int priceInCents;
    private final String currencyCode;
    private final String localizedPrice;
    private final String localizedTitle;
    private final String description;

    public PaymentProduct(String productIdentifier, PaymentProductType paymentProductType, int priceInCents, String currencyCode, String localizedPrice, String localizedTitle, String description) {
        this.productIdentifier = productIdentifier;
        this.paymentProductType = paymentProductType;
        this.priceInCents = priceInCents;
        this.currencyCode = currencyCode;
        this.localizedPrice = localizedPrice;
        this.localizedTitle = localizedTitle;
        this.description = description;
    }

    public PaymentProduct(SessionGetResponse response) {
        this.productIdentifier = response.productId;
        this.priceInCents = response.price;
        this.currencyCode = response.currency;
        // The response supplies no title or description here, so the product id doubles as the
        // title and the description is left empty.
        this.localizedTitle = response.productId;
        this.description = "";
        this.paymentProductType = response.isSubscription ? PaymentProductType.SUBSCRIPTION : PaymentProductType.CONSUMABLE;
        this.localizedPrice = getLocalizedPrice(response.price, response.locale, response.currency);
    }

    public boolean isSubscription() {
        return paymentProductType == PaymentProductType.SUBSCRIPTION;
    }

    public boolean isConsumable() {
        return paymentProductType == PaymentProductType.CONSUMABLE;
    }

    /**
     * Formats only when the locale splits on underscore into exactly two parts, language and
     * country such as en_US, and a currency code is given; otherwise the raw minor-unit amount is
     * returned as text.
     */
    private String getLocalizedPrice(long serverPrice, String locale, String currency) {
        String localizedPrice;
        BigDecimal price = new BigDecimal(serverPrice);
        String[] splittedLocale = locale.split("_");
        if (splittedLocale.length == 2 && !currency.isEmpty()) {
            Currency currencyInstance = java.util.Currency.getInstance(currency);
            // For JPY the default is zero digits, so 500 stays 500 before formatting.
            int fractionDigits = currencyInstance.getDefaultFractionDigits();
            // Transform serverprice 123405 to correct price 1234.05 (according to fractionDigits)
            price = price.movePointLeft(fractionDigits);
            NumberFormat format = NumberFormat.getCurrencyInstance(new Locale(splittedLocale[0], splittedLocale[1]));
            localizedPrice = format.format(price);
        } else {
            // For example, locale en with price 1999 gives the string 1999, not a currency amount.
            localizedPrice = String.valueOf(serverPrice);
        }
        return localizedPrice;
    }
}
