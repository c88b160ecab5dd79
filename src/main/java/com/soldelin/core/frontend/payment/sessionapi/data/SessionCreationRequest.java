/*
 * Builds the immutable request body for creating a payment session, either from a PaymentPurchase
 * plus PaymentConfig or from individual values. Both paths normalize their inputs the same way:
 * empty strings become null, non-positive bonus amounts become null, and revenueUsedPercentage
 * outside 0 to 100 becomes null. Subscription-only fields are nulled when isSubscription is false,
 * and the external purchase flag is kept only as TRUE or null. The purchase path also derives
 * price and currency from the purchase's product, while the value path takes them as given. The
 * shorter value constructor delegates to the full one, and toString lists every field.
 */
package com.soldelin.core.frontend.payment.sessionapi.data;

import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

/**
 * Data class representing a http request for creating a payment session
 */
@SuppressWarnings("unused")
public class SessionCreationRequest {

    public final String featureMainType;
    public final String featureSubType;
    public final int premiumAmount;
    public final boolean isSubscription;
    public final String game;
    public final String market;
    public final String worldId;
    public final int playerId;
    /**
     * Forced to 0 by the purchase constructor for external purchases or when the purchase has no
     * product.
     */
    public final int price; // price in cents
    public final String productId;
    public final String marketingReferrer;
    /**
     * Positive or null: both constructors replace zero and negative values with null.
     */
    public final Integer marketingBonusPercental;
    /**
     * Positive or null, by the same rule as marketingBonusPercental.
     */
    public final Integer marketingBonusAbsolute;
    public final String crmTargetId;
    public final String userAgent;
    public final String signature;
    public final String locale;
    public final String paymentSessionTrackingId;
    public final String payload;
    /**
     * Copied unchanged, so it can be null on the purchase path.
     */
    public final Boolean oneTimeBonusApplicable;
    /**
     * Empty string rather than null when the purchase has no product.
     */
    public final String currency;
    public final String provider;

    /**
     * Positive or null, by the same rule as the marketing bonuses.
     */
    public final Integer bonusPremiumAmount;
    /**
     * Non-empty string or null.
     */
    public final String bonusExpiresAt;

    // Only set for subscriptions
    public final String subscriptionRuntimeType;
    public final Integer subscriptionRuntimeValue;

    // Only set for subscriptions
    public final Integer subscriptionPayoutIntervalInMinutes;
    public final Integer subscriptionIntervalPremiumAmount;

    // Information about the device used for the purchase
    public final String device;

    // Optional information about the state of a purchase
    public final String message;

    // Percentage between 0 and 100, otherwise dropped
    public final Integer revenueUsedPercentage;

    /**
     * Non-empty string or null.
     */
    public final String pointsBlockedUntil;

    /**
     * Non-empty string or null; it is always null when the object is created through the shorter
     * value constructor.
     */
    public final String paymentSessionOrigin;

    // Either TRUE or null
    public final Boolean isExternalPurchase;

    /**
     * Convert the PaymentPurchase to a SessionCreationRequest and, thereby, validate its fields
     */
    public SessionCreationRequest(PaymentPurchase purchase, PaymentConfig config, String provider) {

        // Passes an empty string as message; the constructors store message without normalizing
        // it, so it stays "" rather than null.
        this(purchase, config, provider, "");
    }

    /**
     * Reads feature, amount, product and marketing data from the purchase, and game, market,
     * world, player, referrer, user agent, tracking id and device from the config, normalizing
     * each value as it is copied. purchase and config are dereferenced directly and must be
     * non-null, while purchase.product may be null.
     */
    public SessionCreationRequest(PaymentPurchase purchase, PaymentConfig config, String provider, String message) {

        this.featureMainType = purchase.featureMainType;
        this.featureSubType = purchase.featureSubType;
        this.premiumAmount = purchase.premiumAmount;
        this.isSubscription = purchase.isSubscription();
        this.game = config.getGameName();
        this.market = config.getMarket();
        this.worldId = config.getWorldId();
        this.playerId = config.getPlayerId();
        // Example: an external purchase of a 499-cent product yields price 0, and a normal
        // purchase of it yields 499. The external check and the null check come first, so product
        // is only dereferenced when it is non-null.
        this.price = Boolean.TRUE.equals(purchase.isExternalPurchase) || purchase.product == null ? 0 : purchase.product.getPriceInCents();
        // An empty identifier such as "" becomes null, the same as a missing one.
        this.productId = purchase.getProductIdentifier() != null && purchase.getProductIdentifier().length() != 0 ? purchase.getProductIdentifier() : null;
        this.marketingReferrer = config.getMarketReferrer();
        // Null stays null, 0 or -5 become null, and 10 stays 10; the explicit null check avoids
        // unboxing a null Integer.
        this.marketingBonusPercental = purchase.marketBonusPercental != null && purchase.marketBonusPercental <= 0 ? null : purchase.marketBonusPercental;
        this.marketingBonusAbsolute = purchase.marketBonusAbsolute != null && purchase.marketBonusAbsolute <= 0 ? null : purchase.marketBonusAbsolute;
        this.crmTargetId = purchase.crmTrackingId != null && purchase.crmTrackingId.length() != 0 ? purchase.crmTrackingId : null;
        this.userAgent = config.getUserAgent();
        this.signature = purchase.signature != null && purchase.signature.length() != 0 ? purchase.signature : null;
        this.locale = purchase.locale != null && purchase.locale.length() != 0 ? purchase.locale : null;
        this.paymentSessionTrackingId = config.getPaymentSessionTrackingId();
        this.payload = purchase.developerPayload != null && purchase.developerPayload.length() != 0 ? purchase.developerPayload : null;
        this.oneTimeBonusApplicable = purchase.oneTimeBonusApplicable;
        // Unlike the string fields around it, a missing product yields "" here instead of null.
        this.currency = purchase.product != null ? purchase.product.getCurrencyCode() : "";
        this.provider = provider;

        this.bonusPremiumAmount = purchase.bonusPremiumAmount != null && purchase.bonusPremiumAmount <= 0 ? null : purchase.bonusPremiumAmount;
        this.bonusExpiresAt = purchase.bonusExpiresAt != null && purchase.bonusExpiresAt.length() != 0 ? purchase.bonusExpiresAt : null;

        // Subscription fields are copied only when the purchase reports a subscription, so values
        // set on a non-subscription purchase are discarded.
        this.subscriptionRuntimeType = this.isSubscription ? purchase.subscriptionRuntimeType : null;
        this.subscriptionRuntimeValue = this.isSubscription ? purchase.subscriptionRuntimeValue : null;

        this.subscriptionPayoutIntervalInMinutes = this.isSubscription ? purchase.subscriptionPayoutIntervalInMinutes : null;
        this.subscriptionIntervalPremiumAmount = this.isSubscription ? purchase.subscriptionIntervalPremiumAmount : null;

        this.device = config.getDevice();

        this.message = message;

        // The range is inclusive: 0 and 100 are kept, while -1 and 101 become null.
        this.revenueUsedPercentage = purchase.revenueUsedPercentage != null && purchase.revenueUsedPercentage >= 0 && purchase.revenueUsedPercentage <= 100 ? purchase.revenueUsedPercentage : null;

        this.pointsBlockedUntil = purchase.pointsBlockedUntil != null && purchase.pointsBlockedUntil.length() != 0 ? purchase.pointsBlockedUntil : null;

        this.paymentSessionOrigin = purchase.paymentSessionOrigin != null && purchase.paymentSessionOrigin.length() != 0 ? purchase.paymentSessionOrigin : null;

        // FALSE and null both collapse to null, so the field only ever holds TRUE or null.
        this.isExternalPurchase = Boolean.TRUE.equals(purchase.isExternalPurchase) ? Boolean.TRUE : null;
    }

    /**
     * Create the request from single values, without payment session origin and external purchase flag
     */
    public SessionCreationRequest(String featureMainType, String featureSubType, int premiumAmount, boolean isSubscription, String game, String market, String worldId, int playerId, int price,
                                  String productId, String marketingReferrer, Integer marketingBonusPercental, Integer marketingBonusAbsolute, String crmTargetId, String userAgent, String signature,
                                  String locale, String paymentSessionTrackingId, String payload, Boolean oneTimeBonusApplicable, String currency, String provider,
                                  Integer bonusPremiumAmount, String bonusExpiresAt,
                                  String subscriptionRuntimeType, Integer subscriptionRuntimeValue,
                                  Integer subscriptionPayoutIntervalInMinutes, Integer subscriptionIntervalPremiumAmount,
                                  String device, String message, Integer revenueUsedPercentage, String pointsBlockedUntil) {

        // Delegates with a null origin and a null external flag, which the full constructor keeps
        // as null.
        this(featureMainType, featureSubType, premiumAmount, isSubscription, game, market, worldId, playerId, price, productId, marketingReferrer,
             marketingBonusPercental, marketingBonusAbsolute, crmTargetId, userAgent, signature, locale, paymentSessionTrackingId, payload, oneTimeBonusApplicable,
             currency, provider, bonusPremiumAmount, bonusExpiresAt, subscriptionRuntimeType, subscriptionRuntimeValue, subscriptionPayoutIntervalInMinutes, subscriptionIntervalPremiumAmount,
             device, message, revenueUsedPercentage, pointsBlockedUntil, null, null);
    }

    /**
     * Stores the given values with the same normalization as the purchase constructor, but without
     * deriving price or currency. marketingBonusPercental, marketingBonusAbsolute and
     * bonusPremiumAmount are compared with <= 0 without a null check, so each must be non-null or
     * unboxing throws NullPointerException.
     */
    public SessionCreationRequest(String featureMainType, String featureSubType, int premiumAmount, boolean isSubscription, String game, String market, String worldId, int playerId, int price,
                                  String productId, String marketingReferrer, Integer marketingBonusPercental, Integer marketingBonusAbsolute, String crmTargetId, String userAgent, String signature,
                                  String locale, String paymentSessionTrackingId, String payload, Boolean oneTimeBonusApplicable, String currency, String provider,
                                  Integer bonusPremiumAmount, String bonusExpiresAt,
                                  String subscriptionRuntimeType, Integer subscriptionRuntimeValue,
                                  Integer subscriptionPayoutIntervalInMinutes, Integer subscriptionIntervalPremiumAmount,
                                  String device, String message, Integer revenueUsedPercentage, String pointsBlockedUntil,
                                  String paymentSessionOrigin, Boolean isExternalPurchase) {

        this.featureMainType = featureMainType;
        this.featureSubType = featureSubType;
        this.premiumAmount = premiumAmount;
        this.isSubscription = isSubscription;
        this.game = game;
        this.market = market;
        this.worldId = worldId;
        this.playerId = playerId;
        this.price = price;
        // Null and "" both become null.
        this.productId = productId == null || productId.length() == 0 ? null : productId;
        this.marketingReferrer = marketingReferrer;
        // Zero or a negative value becomes null; a positive value such as 15 is kept.
        this.marketingBonusPercental = marketingBonusPercental <= 0 ? null : marketingBonusPercental;
        this.marketingBonusAbsolute = marketingBonusAbsolute <= 0 ? null : marketingBonusAbsolute;
        this.crmTargetId = crmTargetId != null && crmTargetId.length() != 0 ? crmTargetId : null;
        this.userAgent = userAgent;
        this.signature = signature != null && signature.length() != 0 ? signature : null;
        this.locale = locale != null && locale.length() != 0 ? locale : null;
        this.paymentSessionTrackingId = paymentSessionTrackingId;
        this.payload = payload != null && payload.length() != 0 ? payload : null;
        this.oneTimeBonusApplicable = oneTimeBonusApplicable;
        this.currency = currency;
        this.provider = provider;

        this.bonusPremiumAmount = bonusPremiumAmount <= 0 ? null : bonusPremiumAmount;
        this.bonusExpiresAt = bonusExpiresAt != null && bonusExpiresAt.length() != 0 ? bonusExpiresAt : null;

        // Applies the same subscription gating as the purchase constructor.
        this.subscriptionRuntimeType = this.isSubscription ? subscriptionRuntimeType : null;
        this.subscriptionRuntimeValue = this.isSubscription ? subscriptionRuntimeValue : null;

        this.subscriptionPayoutIntervalInMinutes = this.isSubscription ? subscriptionPayoutIntervalInMinutes : null;
        this.subscriptionIntervalPremiumAmount = this.isSubscription ? subscriptionIntervalPremiumAmount : null;

        this.device = device;

        this.message = message;

        this.revenueUsedPercentage = revenueUsedPercentage != null && revenueUsedPercentage >= 0 && revenueUsedPercentage <= 100 ? revenueUsedPercentage : null;

        this.pointsBlockedUntil = pointsBlockedUntil != null && pointsBlockedUntil.length() != 0 ? pointsBlockedUntil : null;

        this.paymentSessionOrigin = paymentSessionOrigin != null && paymentSessionOrigin.length() != 0 ? paymentSessionOrigin : null;

        // Only TRUE survives; SessionCreationResponse passes null here, so a response never
        // carries the flag.
        this.isExternalPurchase = Boolean.TRUE.equals(isExternalPurchase) ? Boolean.TRUE : null;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order, with null values rendered as "null" by string
        // concatenation.
        return "SessionCreationRequest(featureMainType=" + featureMainType + ", featureSubType=" + featureSubType
                + ", premiumAmount=" + premiumAmount + ", isSubscription=" + isSubscription + ", game=" + game
                + ", market=" + market + ", worldId=" + worldId + ", playerId=" + playerId + ", price=" + price
                + ", productId=" + productId + ", marketingReferrer=" + marketingReferrer + ", marketingBonusPercental="
                + marketingBonusPercental + ", marketingBonusAbsolute=" + marketingBonusAbsolute + ", crmTargetId="
                + crmTargetId + ", userAgent=" + userAgent + ", signature=" + signature + ", locale=" + locale
                + ", paymentSessionTrackingId=" + paymentSessionTrackingId + ", payload=" + payload
                + ", oneTimeBonusApplicable=" + oneTimeBonusApplicable + ", currency=" + currency + ", provider="
                + provider + ", bonusPremiumAmount=" + bonusPremiumAmount + ", bonusExpiresAt=" + bonusExpiresAt
                + ", subscriptionRuntimeType=" + subscriptionRuntimeType + ", subscriptionRuntimeValue="
                + subscriptionRuntimeValue + ", subscriptionPayoutIntervalInMinutes="
                + subscriptionPayoutIntervalInMinutes + ", subscriptionIntervalPremiumAmount="
                + subscriptionIntervalPremiumAmount + ", device=" + device + ", message=" + message
                + ", revenueUsedPercentage=" + revenueUsedPercentage + ", pointsBlockedUntil=" + pointsBlockedUntil
                + ", paymentSessionOrigin=" + paymentSessionOrigin + ", isExternalPurchase=" + isExternalPurchase + ")";
    }
}
