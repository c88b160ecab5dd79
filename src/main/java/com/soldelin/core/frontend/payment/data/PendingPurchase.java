/*
 * Collects the mutable state of one purchase in progress: the provider's receipt and raw purchase
 * data, the matched session and product, and flags for external purchase, validation requested and
 * completed purchase. The identifier passed at construction is a fallback, because
 * getProductIdentifier prefers the attached product's identifier when that is non-empty. equals
 * and hashCode use that resolved value, so attaching a product can change both. The receipt
 * accessors and isSubscription return null or false rather than failing when the receipt or
 * product is absent.
 */
package com.soldelin.core.frontend.payment.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PendingPurchase {
    public ProviderReceipt   providerReceipt;
    public PaymentSession    session;
    public PaymentProduct    product;
    public String            providerPurchaseData;
    public boolean           isExternalPurchase;
    protected String productIdentifier;
    public boolean isValidationRequested;
    public boolean purchased;

    /**
     * Leaves every field at its default, so references are null (including the product identifier)
     * and all flags are false.
     */
    PendingPurchase() {
    }

    /**
     * Used when a provider receipt is in hand. Session, product and purchase data stay null until
     * assigned, and isExternalPurchase stays false.
     */
    public PendingPurchase(@NonNull String productIdentifier, ProviderReceipt providerReceipt) {
        this.providerReceipt= providerReceipt;
        this.productIdentifier = productIdentifier;
    }

    /**
     * Used when no receipt is in hand, so getProviderReceiptToken and getProviderReceiptId return
     * null until providerReceipt is assigned.
     */
    public PendingPurchase(@NonNull String productIdentifier, boolean isExternalPurchase) {
        this.productIdentifier = productIdentifier;
        this.isExternalPurchase = isExternalPurchase;
    }

    @NonNull
    public String getProductIdentifier() {
        // An attached product with an empty identifier falls back to the constructor value. For
        // example, product identifier "" with constructor identifier "a" returns "a".
        if (this.product != null && !this.product.getProductIdentifier().isEmpty()){
            return this.product.getProductIdentifier();
        }

        return productIdentifier;
    }

    protected boolean canEqual(Object other) {
        return other instanceof PendingPurchase;
    }

    @Nullable
    public String getProviderReceiptToken() {
        return (providerReceipt != null) ? providerReceipt.token : null;
    }

    @Nullable
    public String getProviderReceiptId() {
        return (providerReceipt != null) ? providerReceipt.id : null;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PendingPurchase)) return false;
        final PendingPurchase other = (PendingPurchase) o;
        if (!other.canEqual(this)) return false;
        // The three flags are compared before any reference field, so purchases that differ only
        // in a flag are rejected without touching the receipt, product or session.
        if (this.isValidationRequested != other.isValidationRequested) return false;
        if (this.purchased != other.purchased) return false;
        if (this.isExternalPurchase != other.isExternalPurchase) return false;
        final Object this$providerReceipt = this.providerReceipt;
        final Object other$providerReceipt = other.providerReceipt;
        if (this$providerReceipt == null ? other$providerReceipt != null : !this$providerReceipt.equals(other$providerReceipt))
            return false;
        final Object this$product = this.product;
        final Object other$product = other.product;
        if (this$product == null ? other$product != null : !this$product.equals(other$product))
            return false;
        final Object this$session = this.session;
        final Object other$session = other.session;
        if (this$session == null ? other$session != null : !this$session.equals(other$session))
            return false;
        final Object this$providerPurchaseData = this.providerPurchaseData;
        final Object other$providerPurchaseData = other.providerPurchaseData;
        if (this$providerPurchaseData == null ? other$providerPurchaseData != null : !this$providerPurchaseData.equals(other$providerPurchaseData))
            return false;
        // Compares resolved identifiers rather than the raw field, so two purchases built with
        // different identifiers can still match once both carry products with the same non-empty
        // identifier.
        final Object this$productIdentifier = this.getProductIdentifier();
        final Object other$productIdentifier = other.getProductIdentifier();
        if (this$productIdentifier == null ? other$productIdentifier != null : !this$productIdentifier.equals(other$productIdentifier))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // A flag adds 79 when true and 97 when false. Every field feeding the hash is public and
        // mutable, so reassigning any of them, or attaching a product, changes the result.
        result = result * PRIME + (this.isValidationRequested ? 79 : 97);
        result = result * PRIME + (this.purchased ? 79 : 97);
        result = result * PRIME + (this.isExternalPurchase ? 79 : 97);
        final Object $providerReceipt = this.providerReceipt;
        result = result * PRIME + ($providerReceipt == null ? 43 : $providerReceipt.hashCode());
        final Object $product = this.product;
        result = result * PRIME + ($product == null ? 43 : $product.hashCode());
        final Object $session = this.session;
        result = result * PRIME + ($session == null ? 43 : $session.hashCode());
        final Object $providerPurchaseData = this.providerPurchaseData;
        result = result * PRIME + ($providerPurchaseData == null ? 43 : $providerPurchaseData.hashCode());
        final Object $productIdentifier = this.getProductIdentifier();
        result = result * PRIME + ($productIdentifier == null ? 43 : $productIdentifier.hashCode());
        return result;
    }

    public boolean isSubscription() {
        return (product != null && product.isSubscription());
    }

    @Override
    @NonNull
    public String toString() {
        // Shows the raw constructor identifier, not the resolved one, plus the receipt's short
        // form and only the session id.
        return "PendingPurchase { ProductIdentifier=" + productIdentifier + ", Receipt=" + providerReceipt + ", Session=" + (session != null ? session.sessionId : "null") + " }";
    }

    /**
     * Shows the full product and session through their own toString, but the receipt still appears
     * only as its id. The isExternalPurchase and purchased flags are left out.
     */
    public String toStringDetails() {
        return "PendingPurchase{" +
                "\n\tProduct=" + product +
                ",\n\tProductIdentifier=" + productIdentifier +
                ",\n\tProviderReceipt=" + providerReceipt +
                ",\n\tSession=" + session +
                ",\n\tProviderPurchaseData=" + providerPurchaseData +
                ",\n\tIsValidationRequested=" + isValidationRequested +
                '}';
    }
}
