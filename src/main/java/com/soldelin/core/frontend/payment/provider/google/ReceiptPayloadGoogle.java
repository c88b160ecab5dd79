package com.soldelin.core.frontend.payment.provider.google;

import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.sessionapi.data.ReceiptPayload;

import org.json.JSONException;

/**
 * The receipt of a Google Play purchase: the shared fields with the purchase data, and the store's
 * signature of that data.
 */
public class ReceiptPayloadGoogle extends ReceiptPayload {

    public ReceiptPayloadGoogle(PaymentPurchase purchase, PaymentConfig config) throws JSONException {
        super(purchase, config);
    }

    @Override
    protected void assignProviderUniqueFields(PaymentPurchase purchase) {
        signature = purchase.providerReceipt.signature;
    }
}
