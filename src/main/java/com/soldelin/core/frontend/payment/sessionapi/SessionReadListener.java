package com.soldelin.core.frontend.payment.sessionapi;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionGetResponse;

/**
 * The result of reading the session of a pending purchase.
 */
public interface SessionReadListener {
    void onSessionReadSuccess(PendingPurchase purchase, SessionGetResponse sessionGetResponse);
    void onSessionReadFailure(PendingPurchase purchase, PaymentError error);
}
