/*
 * A purchase record that extends PendingPurchase with signature, feature type, locale, bonus,
 * points, subscription and session-origin data, plus a status message that can be changed after
 * construction. The four constructors all end in the twenty-argument one, which assigns every
 * final field; the shorter ones pass empty strings, zeros, false or nulls for what they leave out.
 * The constructor taking a PendingPurchase then sets the inherited product, session, receipt and
 * external-purchase fields itself. Lombok generates toString, equals and hashCode.
 */
package com.soldelin.core.frontend.payment.data;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok's toString leaves out superclass fields here, since callSuper is not set on it, while
 * equals and hashCode include them through callSuper = true.
 */
@ToString
@EqualsAndHashCode(callSuper = true)
public class PaymentPurchase extends PendingPurchase {

    public final String signature;
    public final String featureMainType;
    public final String featureSubType;
    public final String developerPayload;
    public final String locale;
    public final String crmTrackingId;

    // bonus
    public final Integer marketBonusAbsolute;
    public final Integer marketBonusPercental;
    public final Boolean oneTimeBonusApplicable;

    // points
    public final int premiumAmount;
    public final Integer bonusPremiumAmount;
    public final String bonusExpiresAt;

    // subscription
    public final String subscriptionRuntimeType;
    public final Integer subscriptionRuntimeValue;
    public final Integer subscriptionPayoutIntervalInMinutes;
    public final Integer subscriptionIntervalPremiumAmount;

    public final Integer revenueUsedPercentage;
    public final String pointsBlockedUntil;
    public final String paymentSessionOrigin;

    /** What the game shows the player about this purchase, such as a pending payment. */
    @Setter
    private StatusMessage statusMessage;

    /**
     * Produces empty strings for identifier, signature and feature types and a premium amount of 0
     * through the five-argument constructor.
     */
    public PaymentPurchase() {
        this("", "", "", "", 0);
    }

    /**
     * The inherited fields are assigned after the delegating call because Java requires this(...)
     * to come first; a null purchase throws NullPointerException when productIdentifier is read.
     */
    public PaymentPurchase(PendingPurchase purchase) {
        this(purchase.productIdentifier, "", "premium", "", 0);

        this.product = purchase.product;
        this.session = purchase.session;
        this.providerReceipt = purchase.providerReceipt;
        this.providerPurchaseData = purchase.providerPurchaseData;
        this.isExternalPurchase = purchase.isExternalPurchase;
    }

    /**
     * The remaining fields get "" or 0, oneTimeBonusApplicable false, and the last three
     * (revenueUsedPercentage, pointsBlockedUntil, paymentSessionOrigin) null.
     */
    public PaymentPurchase(String productIdentifier,
                           String signature,
                           String featureMainType,
                           String featureSubType,
                           int premiumAmount) {
        this(productIdentifier, signature, featureMainType, featureSubType, premiumAmount,
                "", "", "", 0, 0, false, 0, "", "", 0, 0, 0, null, null, null);
    }

    /**
     * Runs PendingPurchase's no-argument constructor implicitly and leaves statusMessage null
     * until the setter is called.
     */
    public PaymentPurchase(String productIdentifier,
                           String signature,
                           String featureMainType,
                           String featureSubType,
                           int premiumAmount,
                           String developerPayload,
                           String locale,
                           String crmTrackingId,
                           Integer marketBonusAbsolute,
                           Integer marketBonusPercental,
                           Boolean oneTimeBonusApplicable,
                           Integer bonusPremiumAmount,
                           String bonusExpiresAt,
                           String subscriptionRuntimeType,
                           Integer subscriptionRuntimeValue,
                           Integer subscriptionPayoutIntervalInMinutes,
                           Integer subscriptionIntervalPremiumAmount,
                           Integer revenueUsedPercentage,
                           String pointsBlockedUntil,
                           String paymentSessionOrigin) {
        // productIdentifier is inherited from PendingPurchase
        this.productIdentifier = productIdentifier;
        // Every final field must be assigned exactly once here, since all other constructors
        // delegate to this one.
        this.signature = signature;
        this.featureMainType = featureMainType;
        this.featureSubType = featureSubType;
        this.premiumAmount = premiumAmount;
        this.developerPayload = developerPayload;
        this.locale = locale;
        this.crmTrackingId = crmTrackingId;
        this.marketBonusAbsolute = marketBonusAbsolute;
        this.marketBonusPercental = marketBonusPercental;
        this.oneTimeBonusApplicable = oneTimeBonusApplicable;
        this.bonusPremiumAmount = bonusPremiumAmount;
        this.bonusExpiresAt = bonusExpiresAt;
        this.subscriptionRuntimeType = subscriptionRuntimeType;
        this.subscriptionRuntimeValue = subscriptionRuntimeValue;
        this.subscriptionPayoutIntervalInMinutes = subscriptionPayoutIntervalInMinutes;
        this.subscriptionIntervalPremiumAmount = subscriptionIntervalPremiumAmount;
        this.revenueUsedPercentage = revenueUsedPercentage;
        this.pointsBlockedUntil = pointsBlockedUntil;
        this.paymentSessionOrigin = paymentSessionOrigin;
    }

}
