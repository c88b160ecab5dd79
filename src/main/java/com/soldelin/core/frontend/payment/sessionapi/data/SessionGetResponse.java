/*
 * Holds the fields of a session returned by the session API as an immutable value. Every field is
 * final and public, and the single constructor sets each one once. The class has no behaviour
 * beyond toString, which prints every field. It does not override equals or hashCode, so two
 * instances compare by identity.
 */
package com.soldelin.core.frontend.payment.sessionapi.data;

public class SessionGetResponse {

    /**
     * The int fields always hold a number and cannot express absence. Only bonusPremiumAmount and
     * revenueUsedPercentage, declared as Integer, may be null.
     */
    public final int sessionId;

    public final String game;

    public final String market;

    public final String country;

    public final int playerId;

    public final String provider;

    public final String status;

    /**
     * price and amount are separate ints, and nothing here relates them to each other or states a
     * unit.
     */
    public final int price;

    public final String currency;

    public final String productId;

    public final int amount;

    public final String worldId;

    public final String ipAddress;

    public final String message;

    public final String marketingReferrer;

    public final String crmTargetId;

    public final String paymentSessionTrackingId;

    public final String payload;

    public final String locale;

    /**
     * created and updated are kept as raw strings. Nothing here parses or checks their format, so
     * callers that compare or order them must parse them first.
     */
    public final String created;

    public final String updated;

    public final String token;

    public final String featureMainType;

    public final String featureSubType;

    public final int premiumAmount;

    public final String signature;

    public final boolean isSubscription;

    /**
     * This field is boxed, so it may be null. Unboxing it into an int without a null check throws
     * NullPointerException.
     */
    public final Integer bonusPremiumAmount;

    public final String bonusExpiresAt;

    public final Integer revenueUsedPercentage;

    /**
     * Parameters are positional and mirror the field declaration order. Most are String, so
     * swapping two neighbours such as market and country still compiles and assigns the wrong
     * values. Nothing is checked or defaulted here: null Strings and Integers are stored as given.
     */
    public SessionGetResponse(
        int sessionId,
        String game,
        String market,
        String country,
        int playerId,
        String provider,
        String status,
        int price,
        String currency,
        String productId,
        int amount,
        String worldId,
        String ipAddress,
        String message,
        String marketingReferrer,
        String crmTargetId,
        String paymentSessionTrackingId,
        String payload,
        String locale,
        String created,
        String updated,
        String token,
        String featureMainType,
        String featureSubType,
        int premiumAmount,
        String signature,
        boolean isSubscription,
        Integer bonusPremiumAmount,
        String bonusExpiresAt,
        Integer revenueUsedPercentage) {

        this.sessionId = sessionId;
        this.game = game;
        this.market = market;
        this.country = country;
        this.playerId = playerId;
        this.provider = provider;
        this.status = status;
        this.price = price;
        this.currency = currency;
        this.productId = productId;
        this.amount = amount;
        this.worldId = worldId;
        this.ipAddress = ipAddress;
        this.message = message;
        this.marketingReferrer = marketingReferrer;
        this.crmTargetId = crmTargetId;
        this.paymentSessionTrackingId = paymentSessionTrackingId;
        this.payload = payload;
        this.locale = locale;
        this.created = created;
        this.updated = updated;
        this.token = token;
        this.featureMainType = featureMainType;
        this.featureSubType = featureSubType;
        this.premiumAmount = premiumAmount;
        this.signature = signature;
        this.isSubscription = isSubscription;
        this.bonusPremiumAmount = bonusPremiumAmount;
        this.bonusExpiresAt = bonusExpiresAt;
        this.revenueUsedPercentage = revenueUsedPercentage;
    }

    /**
     * Lists all thirty fields, in an order that starts with playerId and price rather than the
     * declaration order. String concatenation renders null fields as the word null, so a response
     * without a bonus prints bonusPremiumAmount=null, bonusExpiresAt=null.
     */
    @Override
    public String toString() {
        return "SessionGetResponse(playerId=" + playerId
                + ", price=" + price
                + ", productId=" + productId
                + ", worldId=" + worldId
                + ", marketingReferrer=" + marketingReferrer
                + ", crmTargetId=" + crmTargetId
                + ", locale=" + locale
                + ", paymentSessionTrackingId=" + paymentSessionTrackingId
                + ", featureMainType=" + featureMainType
                + ", featureSubType=" + featureSubType
                + ", sessionId=" + sessionId
                + ", game=" + game
                + ", market=" + market
                + ", country=" + country
                + ", provider=" + provider
                + ", status=" + status
                + ", amount=" + amount
                + ", currency=" + currency
                + ", ipAddress=" + ipAddress
                + ", message=" + message
                + ", created=" + created
                + ", updated=" + updated
                + ", token=" + token
                + ", payload=" + payload
                + ", signature=" + signature
                + ", isSubscription=" + isSubscription
                + ", premiumAmount=" + premiumAmount
                + ", bonusPremiumAmount=" + bonusPremiumAmount
                + ", bonusExpiresAt=" + bonusExpiresAt
                + ", revenueUsedPercentage=" + revenueUsedPercentage + ")";
    }
}
