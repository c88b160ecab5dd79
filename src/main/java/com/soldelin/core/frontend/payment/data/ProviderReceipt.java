/*
 * Holds one immutable provider receipt made of an id, a token and a signature; the one-argument
 * constructor sets the token and signature to empty strings. toString shows only the id, while
 * toStringDetails adds the token and signature. Equality and hashing cover all three fields.
 */
package com.soldelin.core.frontend.payment.data;

import androidx.annotation.NonNull;

public class ProviderReceipt {
    public final String id;
    public final String token;
    public final String signature;

    public ProviderReceipt(@NonNull String id) {
        this(id, "", "");
    }

    public ProviderReceipt(@NonNull String id, @NonNull String token, @NonNull String signature) {
        this.id = id;
        this.token = token;
        this.signature = signature;
    }

    @Override
    @NonNull
    public String toString() {
        return "ProviderReceipt { Id=" + id + " }";
    }

    public String toStringDetails() {
        return "ProviderReceipt { Id=" + id + ", Token=" + token + ", Signature=" + signature + " }";
    }

    /**
     * Lets a subclass override this to reject plain ProviderReceipt objects; equals calls it on
     * the other object so the refusal holds in both directions.
     */
    protected boolean canEqual(Object other) {
        return other instanceof ProviderReceipt;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ProviderReceipt)) return false;
        final ProviderReceipt other = (ProviderReceipt) o;
        if (!other.canEqual(this)) return false;
        final Object this$id = this.id;
        final Object other$id = other.id;
        if (this$id == null ? other$id != null : !this$id.equals(other$id))
            return false;
        final Object this$token = this.token;
        final Object other$token = other.token;
        if (this$token == null ? other$token != null : !this$token.equals(other$token))
            return false;
        final Object this$signature = this.signature;
        final Object other$signature = other.signature;
        if (this$signature == null ? other$signature != null : !this$signature.equals(other$signature))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Hashes id, token and signature in the same order that equals compares them, using
        // multiplier 59 and 43 for a null field, so equal receipts always give equal hashes.
        final Object $id = this.id;
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $token = this.token;
        result = result * PRIME + ($token == null ? 43 : $token.hashCode());
        final Object $signature = this.signature;
        result = result * PRIME + ($signature == null ? 43 : $signature.hashCode());
        return result;
    }
}
