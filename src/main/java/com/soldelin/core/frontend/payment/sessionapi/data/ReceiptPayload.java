/*
 * Builds the receipt sent to the session API from a purchase and the payment config. The
 * constructor first fills the fields every provider shares, then passes the purchase to the
 * subclass for its provider-specific fields. A purchase without a valid session still yields a
 * receipt, but it also triggers a non-fatal error report.
 */
package com.soldelin.core.frontend.payment.sessionapi.data;

import com.soldelin.core.frontend.payment.ErrorReporting;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;

import org.json.JSONException;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Session Api receipt.
 */
@Getter
@EqualsAndHashCode
public abstract class ReceiptPayload {

    /**
     * Lombok's EqualsAndHashCode compares these eight fields, so two receipts with the same field
     * values are equal even if they are separate instances.
     */
    public String signature;
    public int sessionId;
    public String data;
    public String token;
    public String productId;

    public int playerId;
    public String gameName;
    public String market;

    /**
     * Shared fields are assigned first, so assignProviderUniqueFields can already read them. The
     * subclass method runs inside this constructor, before the subclass's own field initializers.
     */
    protected ReceiptPayload(PaymentPurchase purchase,
                             PaymentConfig config) throws JSONException {
        assignProviderSharedFields(purchase, config);
        assignProviderUniqueFields(purchase);
    }

    protected abstract void assignProviderUniqueFields(PaymentPurchase purchase) throws JSONException;

    private void assignProviderSharedFields(PaymentPurchase purchase, PaymentConfig config) {
        data = purchase.providerPurchaseData;
        productId = purchase.getProductIdentifier();
        playerId = config.getPlayerId();
        gameName = config.getGameName();
        market = config.getMarket();

        // On an invalid session, sessionId keeps its default 0 and token stays null, yet
        // construction continues and the receipt is still created.
        if (PaymentSession.isValid(purchase.session)) {
            sessionId = purchase.session.sessionId;
            token = purchase.session.token;
        } else {
            sendInvalidSessionErrorReport(purchase);
        }
    }

    /**
     * The report holds the purchase's string form and the filtered call stack. It is logged
     * through the current ErrorReporting as a non-fatal event.
     */
    private static void sendInvalidSessionErrorReport(PaymentPurchase purchase) {
        StringBuilder sb = new StringBuilder();
        // Only frames whose class name starts with "com.soldelin" are kept, so the report shows
        // the path through this code without platform frames.
        for (StackTraceElement trace : Thread.currentThread().getStackTrace()) {
            if (trace.getClassName().startsWith("com.soldelin")) {
                sb.append(trace);
                sb.append("\n");
            }
        }
        String message = "Sending receipt without session data. Purchase: "
                + purchase
                + "\nStacktrace:\n"
                + sb;
        ErrorReporting.getCurrent().logNonFatalEvent(message);
    }

}
