/*
 * Holds one payment session with a numeric id, a token and a state string, which is normally one
 * of the four named state constants. isValid accepts a session only when it is non-null, has a
 * non-negative id and a non-empty token. The package-private no-argument constructor uses id -1,
 * so its result always fails that check. All fields are final, and equality and hashing cover all
 * three.
 */
package com.soldelin.core.frontend.payment.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.soldelin.core.frontend.commons.StringUtils;

public class PaymentSession {
    public static final String OPEN_STATE = "open";
    public static final String DONE_STATE = "done";
    public static final String CANCEL_STATE = "cancel";
    public static final String FAILED_STATE = "failed";

    public final int sessionId;
    public final String token;
    public final String state;

    PaymentSession() {
        this(-1, "", OPEN_STATE);
    }

    public PaymentSession(int sessionId, @NonNull String token, @NonNull String state) {
        this.sessionId = sessionId;
        this.token = token;
        this.state = state;
    }

    public static boolean isValid(@Nullable PaymentSession session) {
        return (session != null && session.sessionId >= 0 && !StringUtils.isEmpty(session.token));
    }

    @Override
    public String toString() {
        return "PaymentSession(sessionId=" + this.sessionId + ", token=" + this.token + ", state=" + this.state + ")";
    }

    protected boolean canEqual(Object other) {
        return other instanceof PaymentSession;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PaymentSession)) return false;
        final PaymentSession other = (PaymentSession) o;
        // Asks the other object's canEqual as well, so a subclass that overrides canEqual can
        // refuse equality in both directions.
        if (!other.canEqual(this)) return false;
        if (this.sessionId !=  other.sessionId) return false;
        final Object this$token = this.token;
        final Object other$token = other.token;
        if (this$token == null ? other$token != null : !this$token.equals(other$token))
            return false;
        final Object this$state = this.state;
        final Object other$state = other.state;
        if (this$state == null ? other$state != null : !this$state.equals(other$state))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Folds each field into result by multiplying by 59 and adding, with 43 for a null string.
        // For example, id 0 with both strings null gives 1*59+0 = 59, then 59*59+43 = 3524, then
        // 3524*59+43 = 207959.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.sessionId;
        final Object $token = this.token;
        result = result * PRIME + ($token == null ? 43 : $token.hashCode());
        final Object $state = this.state;
        result = result * PRIME + ($state == null ? 43 : $state.hashCode());
        return result;
    }
}
