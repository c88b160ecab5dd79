/*
 * Pairs a payment error with the purchase it concerns, held in two final references with value
 * equality and hashing over both. Either value may be null: equals treats two nulls as equal, and
 * hashCode gives null a fixed slot value, so equal objects always hash the same.
 */
package com.soldelin.core.frontend.payment.unity.data;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

public final class PaymentPurchaseError {
    private final PaymentError error;
    private final PaymentPurchase purchase;

    public PaymentPurchaseError(PaymentError error, PaymentPurchase purchase) {
        this.error = error;
        this.purchase = purchase;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // The class is final, so instanceof here admits only this exact class, which keeps equals
        // symmetric.
        if (!(o instanceof PaymentPurchaseError)) return false;
        final PaymentPurchaseError other = (PaymentPurchaseError) o;
        final Object this$error = this.getError();
        final Object other$error = other.getError();
        // A null field matches only another null; otherwise the comparison uses the field's own
        // equals. The same rule is applied to purchase below.
        if (this$error == null ? other$error != null : !this$error.equals(other$error)) return false;
        final Object this$purchase = this.getPurchase();
        final Object other$purchase = other.getPurchase();
        if (this$purchase == null ? other$purchase != null : !this$purchase.equals(other$purchase)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $error = this.getError();
        // Each field folds into the running result. With both fields null: (1 * 59 + 43) * 59 + 43
        // = 6061.
        result = result * PRIME + ($error == null ? 43 : $error.hashCode());
        final Object $purchase = this.getPurchase();
        result = result * PRIME + ($purchase == null ? 43 : $purchase.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "PaymentPurchaseError(error=" + this.getError() + ", purchase=" + this.getPurchase() + ")";
    }

    public PaymentError getError() {
        return this.error;
    }

    public PaymentPurchase getPurchase() {
        return this.purchase;
    }
}
