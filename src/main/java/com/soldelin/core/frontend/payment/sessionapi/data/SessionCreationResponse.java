/*
 * Extends the request data with the fields returned when a payment session is created: session id,
 * status, country, IP address, created and updated values, and token. Its constructor runs the
 * request fields through the superclass's normalizing constructor, so the same null rules apply,
 * and then stores the session fields unchanged.
 */
package com.soldelin.core.frontend.payment.sessionapi.data;

/**
 * Data class representing the http response from creating a payment session
 *
 * Contains all fields from the request in addition to the session data
 */
public class SessionCreationResponse extends SessionCreationRequest {

    public final int sessionId;
    public final String status;
    public final String country;
    public final String ipAddress;
    public final String created;
    public final String updated;
    public final String token;

    /**
     * Bonus amounts arrive as primitive int and oneTimeBonusApplicable as boolean, so boxing them
     * for super can never produce the null that would fail unboxing in the full constructor. A
     * bonus of 0 is still stored as null.
     */
    public SessionCreationResponse(String featureMainType, String featureSubType, int premiumAmount, boolean isSubscription, String game, String market, String worldId, int playerId, int price,
                                   String productId, String marketingReferrer, int marketingBonusPercental, int marketingBonusAbsolute, String crmTargetId, String userAgent, String signature,
                                   String locale, String paymentSessionTrackingId, String payload, boolean oneTimeBonusApplicable, String currency, String provider, int sessionId, String status, String country, String ipAddress,
                                   String created, String updated, String message, String token, Integer bonusPremiumAmount, String bonusExpiresAt,
                                   String subscriptionRuntimeType, Integer subscriptionRuntimeValue, Integer subscriptionPayoutIntervalInMinutes, Integer subscriptionIntervalPremiumAmount,
                                   String device, Integer revenueUsedPercentage, String pointsBlockedUntil, String paymentSessionOrigin) {

        // Passes null as the external purchase flag, so isExternalPurchase is always null on a
        // response.
        super(featureMainType, featureSubType, premiumAmount, isSubscription, game, market, worldId, playerId, price, productId, marketingReferrer, marketingBonusPercental, marketingBonusAbsolute, crmTargetId,
            userAgent, signature, locale, paymentSessionTrackingId, payload, oneTimeBonusApplicable, currency, provider, bonusPremiumAmount, bonusExpiresAt, subscriptionRuntimeType, subscriptionRuntimeValue, subscriptionPayoutIntervalInMinutes, subscriptionIntervalPremiumAmount, device,
            message, revenueUsedPercentage, pointsBlockedUntil, paymentSessionOrigin, null);

        // Session fields are stored as given, with no empty-string normalization.
        this.sessionId = sessionId;
        this.status = status;
        this.country = country;
        this.ipAddress = ipAddress;
        this.created = created;
        this.updated = updated;
        this.token = token;
    }

    @Override
    public String toString() {
        // Wraps the request's toString as super= and then appends the session fields.
        return "SessionCreationResponse(super=" + super.toString() + ", sessionId=" + sessionId + ", country=" + country
                + ", status=" + status + ", ipAddress=" + ipAddress + ", created=" + created + ", updated=" + updated
                + ", token=" + token + ")";
    }
}
