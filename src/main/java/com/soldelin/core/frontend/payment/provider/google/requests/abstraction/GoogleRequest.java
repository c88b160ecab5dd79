package com.soldelin.core.frontend.payment.provider.google.requests.abstraction;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.provider.google.requests.BillingClientWrapper;

/**
 * A request to the billing client that GoogleRequestHandler runs, one at a time.
 */
public interface GoogleRequest {
    void execute();

    void abort(PaymentError paymentError);

    boolean isExecuted();

    String getName();

    void setBillingClientWrapper(BillingClientWrapper billingClientWrapper);
}
