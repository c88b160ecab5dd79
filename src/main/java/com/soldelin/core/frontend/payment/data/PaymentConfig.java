/*
 * Holds the settings for a payment session, checks them in one pass and builds a session tracking
 * id from them. Lombok @Data generates getters for every field plus equals, hashCode and toString.
 * The tracking id has no setter and is assigned only by createPaymentSessionTrackingId, which
 * getPaymentSessionTrackingId falls back to when no id exists yet. The constructor stores values
 * without checking them, so validate must be called to reject an unusable config.
 */
package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.commons.StringUtils;
import com.soldelin.core.frontend.payment.LocalLogger;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

@SuppressWarnings({"WeakerAccess", "unused"})
@Data
public final class PaymentConfig {
    private static LocalLogger logger = new LocalLogger("PaymentConfig");

    private final int playerId;
    private final String gameName;
    private final String worldId;
    private final String market;
    private final String userAgent;
    private final String marketReferrer;
    private final boolean shouldRequestSubscriptions;
    private final PaymentEnvironment environment;
    private final String device;
    private final int timeoutInMs;
    // Because this field is non-final, it is part of the @Data equals and hashCode, so their
    // results change once an id is created.
    @Setter(AccessLevel.NONE)
    private String paymentSessionTrackingId;

    public PaymentConfig(PaymentEnvironment environment, int playerId, String gameName, String worldId, String market, String userAgent, String marketReferrer, boolean shouldRequestSubscriptions, String device, int timeoutInMs) {
        this.environment = environment;
        this.playerId = playerId;
        this.gameName = gameName;
        this.worldId = worldId;
        this.market = market;
        this.userAgent = userAgent;
        this.marketReferrer = marketReferrer;
        this.shouldRequestSubscriptions = shouldRequestSubscriptions;
        this.device = device;
        this.timeoutInMs = timeoutInMs;
    }

    public String getPaymentSessionTrackingId() {
        // If no id exists yet, one is created and stored, so later calls return that same value.
        if (null == paymentSessionTrackingId) {
            logger.warning("getPaymentSessionTrackingId - Fallback: creating new session tracking id. Did you call createPaymentSessionTrackingId when you opened your shop? If not, your tracking data will be wrong.");
            return createPaymentSessionTrackingId();
        }

        return paymentSessionTrackingId;
    }

    public String createPaymentSessionTrackingId() {
        // Whole seconds: 5,999 ms becomes 5.
        final long currentTime = System.currentTimeMillis() / 1000L;
        // With gameName "g", market "m" and playerId 42 at 5 s, this yields "g-m-42_5", and
        // calling again replaces the stored id.
        this.paymentSessionTrackingId = gameName + "-" + market + "-" + playerId + "_" + currentTime;
        return paymentSessionTrackingId;
    }

    public void validate() throws IllegalStateException {
        // Problems are collected instead of thrown at the first one, so a single exception reports
        // all of them.
        StringBuilder errors = new StringBuilder();

        // Zero is accepted, and only negative ids fail.
        if (0 > this.playerId) {
            errors.append("Invalid player ID. ");
        }

        if (StringUtils.isEmpty(this.market)) {
            errors.append("Market is null or empty. ");
        }

        if (StringUtils.isEmpty(this.gameName)) {
            errors.append("Game name is null or empty. ");
        }

        if (StringUtils.isEmpty(this.worldId)) {
            errors.append("World ID is null or empty. ");
        }

        if (StringUtils.isEmpty(this.userAgent)) {
            errors.append("User agent is null or empty. ");
        }

        if (this.environment == PaymentEnvironment.NONE) {
            errors.append("Payment environment is not set. ");
        }

        if (StringUtils.isEmpty(this.device)) {
            errors.append("Device is null or empty. ");
        }

        // The timeout must be at least 1 ms, and marketReferrer and shouldRequestSubscriptions are
        // not checked.
        if (0 >= this.timeoutInMs) {
            errors.append("Invalid timeout value. Must be larger than 0. ");
        }

        // For example, playerId -1 and timeout 0 give "PaymentConfig validation errors: Invalid
        // player ID. Invalid timeout value. Must be larger than 0. ".
        if (errors.length() > 0) {
            throw new IllegalStateException("PaymentConfig validation errors: " + errors);
        }
    }
}
